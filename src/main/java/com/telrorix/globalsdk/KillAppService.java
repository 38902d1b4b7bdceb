/*
 * Keeps a started service alive without doing any work: START_STICKY asks the system to restart it
 * after the process is killed, and it stops itself when the user removes the app's task. onBind
 * returns null, so it cannot be bound.
 */
package com.telrorix.globalsdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class KillAppService extends Service {
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stopping here ends the sticky restart cycle once the task is swiped away.
        this.stopSelf();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
