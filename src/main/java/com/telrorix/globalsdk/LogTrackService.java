/*
 * Replays tracking events that were cached after failed sends. When a non-null intent arrives and
 * the device reports a connected network, it loads every cached event/session pair from CacheUtils
 * and hands each pair to the shared SDKManager on a thread pool with one thread per pair.
 */
package com.telrorix.globalsdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;
import android.util.Pair;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LogTrackService extends IntentService {

    /**
     * A new pool is created for each handled intent that finds cached events. Its tasks run apart
     * from the IntentService worker thread, so onHandleIntent returns before they finish; the pool
     * is shut down once they are handed to it, so its threads end with the last one.
     */
    ExecutorService pool;

    public LogTrackService() {
        super("LogTrackService");
    }

    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent != null) {
            if (isNetworkAvailable(this.getApplicationContext())) {
                ArrayList<Pair<String, String>> listFailEvents = CacheUtils.getAllLogData();
                if(listFailEvents.size() > 0) {
                    // The size check is needed because newFixedThreadPool rejects zero threads.
                    // With three cached pairs, three threads send all three at once.
                    pool = Executors.newFixedThreadPool(listFailEvents.size());
                    for(final Pair<String, String> item :listFailEvents) {
                        pool.execute(new Runnable() {
                            @Override
                            public void run() {

                                // The first element of the pair is the event name and the second
                                // is its session id. logFailEvent sends on this pool thread and
                                // caches the event again if the send fails.
                                SDKManager.getInstance().logFailEvent(item.first, item.second);
                            }
                        });
                    }
                    pool.shutdown();
                }
            }
        }
    }

}
