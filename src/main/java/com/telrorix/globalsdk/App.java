/*
 * Tracks app-level state for the game SDK from process start: onCreate stores the application
 * context in a static field, and the other classes here read it through getContext, so it has to
 * be set before they run. onCreate also starts an advertising-ID lookup that caches its result,
 * sets up image loading and logging, and registers a TrackStateApp that calls back into this
 * class. It then asks for deferred app-link data to attribute the install to a channel.
 * onAppBackgrounded and onAppForegrounded turn lifecycle changes into "app_close" and "app_start"
 * events through SDKManager.
 */
package com.telrorix.globalsdk;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.savegame.SavesRestoring;

import io.fabric.unity.android.FabricApplication;

import timber.log.Timber;

public class App extends FabricApplication implements TrackStateApp.LifecycleDelegate {
    /**
     * Static so that the static helpers (CacheUtils, Config, DeviceInfoUtils) can reach a Context
     * without one being passed in; it stays null until onCreate assigns it.
     */
    private static Context applicationContext;

    private void getAdsClientID() {
        // The advertising-ID lookup blocks, so it runs in doInBackground, and the result is handed
        // to onPostExecute on the main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    // If this call throws, adInfo stays null, the next getId call throws inside
                    // its own catch, and null is returned and cached.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String id = null;
                try {
                    id = adInfo.getId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return id;
            }

            @Override
            protected void onPostExecute(String id) {
                // Stores whatever came back, including null, so CacheUtils.getAdvID reads the key
                // as missing and falls back to an empty value.
                CacheUtils.setAdvID(id);
            }
        }.execute();
    }

    public static Context getContext() {
        return applicationContext;
    }

    private void registerLifecycleHandler(TrackStateApp appState) {
        // The same TrackStateApp object is registered twice, once for activity lifecycle events
        // and once for component callbacks (configuration and memory events).
        registerActivityLifecycleCallbacks(appState);
        registerComponentCallbacks(appState);
    }

    @Override
    public void onAppBackgrounded() {
        Log.e("NVL_STATE", "onAppBackgrounded");
        SDKManager.getInstance().logEvent("app_close");
    }

    @Override
    public void onAppForegrounded() {
        Log.e("NVL_STATE", "onAppForegrounded");
        SDKManager.getInstance().logEvent("app_start");
    }

    @Override
    public void onCreate() {
        SavesRestoring.DoSmth(this);
        super.onCreate();
        // Assigned before getAdsClientID and the other setup calls, because the background task
        // and CacheUtils both read this field.
        applicationContext = this.getApplicationContext();
        getAdsClientID();
        Fresco.initialize(this);
        Timber.plant(new Timber.DebugTree());
        // Passing this makes the App the LifecycleDelegate, so TrackStateApp calls
        // onAppForegrounded and onAppBackgrounded on it.
        registerLifecycleHandler(new TrackStateApp(this));
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(this);
        }
        // The callback may arrive later, on another thread; any exception inside it is caught so
        // attribution never breaks startup.
        AppLinkData.fetchDeferredAppLinkData(this,
                new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                        try {
                            if (Utils.isFixedChannel()) {
                                return;
                            }
                            // 1111 is the value InstallListener writes, so a referrer-based
                            // attribution takes precedence and is never overwritten here.
                            if (CacheUtils.getInstallSource() == 1111) {
                                return;
                            }
                            if (appLinkData == null) {
                                return;
                            }
                            if (appLinkData.getTargetUri() == null) {
                                return;
                            }
                            String link = appLinkData.getTargetUri().toString();
                            if (link != null && !link.isEmpty()) {
                                String channel = Uri.parse(link).getQueryParameter("utm_source");
                                Timber.e("Chanel: " + channel);
                                if (channel != null && !channel.isEmpty()) {
                                    // Unlike DeepLinkActivity, this overwrites any earlier install
                                    // source except 1111, and only when the link carries a
                                    // non-empty utm_source.
                                    CacheUtils.setInstallSource(4444);
                                    CacheUtils.setChannel(channel);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }
}
