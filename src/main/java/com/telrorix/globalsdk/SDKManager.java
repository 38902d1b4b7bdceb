/*
 * Singleton that sends tracking events and fetches the app config. initialize(activity) keeps a
 * soft reference to the activity, starts LogTrackService to replay cached failures and
 * KillAppService, builds the
 * Retrofit client and then fetches the app info on a new thread, showing a BannerDialog on the UI
 * thread when a banner comes back. logEvent sends on its own thread and stores the session id
 * returned for "app_start", while logFailEvent sends on the caller's thread. Failed sends go to
 * CacheUtils through saveFailData, so a later service run can retry them. The sessionID field is
 * shared and is written from background threads.
 */
package com.telrorix.globalsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

public class SDKManager {
    private static SDKManager instance;
    private HttpRequest service;
    /**
     * The activity is held softly, so the manager does not keep it alive. get() can return null,
     * and getAppConfig checks for that before showing a banner.
     */
    private SoftReference<Activity> activityReference;
    /**
     * Set from the "app_start" response or by saveFailData. While it is null, logEvent leaves the
     * sessionId parameter out.
     */
    public volatile String sessionID;

    private void createHTTPRequest() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel((App.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

        // Request and response bodies, and the full URLs with the device ids and the auth code,
        // are logged only in a debuggable build. Connecting times out after 30 seconds and
        // reading after 45 seconds.
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder().addInterceptor(logging).connectTimeout(30, TimeUnit.SECONDS).readTimeout(45, TimeUnit.SECONDS);

        Retrofit retrofit = new Retrofit.Builder()
                .client(httpClient.build())
                .baseUrl(Config.TRACKING_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        service = retrofit.create(HttpRequest.class);
    }

    private void getAppConfig() {
        try {
            // The auth code is the hex MD5 of "app_getInfo_" + secret key + "_" + app id. The URL
            // is built on the calling thread, so an encoding failure is caught by the outer catch,
            // not inside the worker.
            final String request = String.format(Config.CONFIG_URL + "?do=app.getInfo&appId=%s&authCode=%s", URLEncoder.encode(Config.APP_ID, "UTF-8"), URLEncoder.encode(getAuthCode("app_getInfo_"+Config.SECRET_KEY+ "_"+Config.APP_ID), "UTF-8"));
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (service == null) {
                            createHTTPRequest();
                        }
                        final Response<ResponseData> response = service.getAppConfig(request).execute();
                        final Activity activity = activityReference.get();
                        // The banner is shown only when the HTTP status is a success, returnCode
                        // is 1, a result with a banner is present and the activity has not been
                        // collected.
                        if (response.isSuccessful() && response.body().returnCode == 1 && response.body().result != null && response.body().result.banner != null && activity != null) {
                            Timber.e("Show Banner");
                            // The dialog has to be created and shown on the UI thread, not this
                            // worker.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    BannerDialog dialog = new BannerDialog(activity, response.body().result.banner);
                                    dialog.show();
                                }
                            });

                        }
                         } catch (IOException e) {
                        Timber.e(e, e.getMessage());
                    }
                }
            });
            thread.start();
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
        }

    }

    public static SDKManager getInstance() {
        if (instance == null) {
            instance = new SDKManager();
        }
        return instance;
    }

    /**
     * Every call runs init again, so a second call replaces the activity, starts the service
     * again, rebuilds the client and fetches the config again.
     */
    public static void initialize(Activity activity) {
        if (instance == null) {
            instance = new SDKManager();
        }
        instance.init(activity);
    }

    /**
     * MD5 gives 16 bytes, so the builder is sized 16 << 1 = 32 characters. Each byte becomes two
     * lowercase hex digits, high nibble first, so byte 0x0F gives "0f" with its leading zero kept.
     * The input is encoded with the platform default charset, and the method returns null if MD5
     * is not available.
     */
    public String getAuthCode(String str) {
        MessageDigest md = null;
        String authCode = null;
        try {
            md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(str.getBytes());
            byte[] byteData = md.digest();
            final int size = byteData.length;
            final StringBuilder hex = new StringBuilder(size << 1);
            for (int i = 0; i < size; i++) {
            // Masking before the shift avoids sign extension. Byte -1 (0xFF) & 0xf0 is 0xF0,
            // shifted right by 4 gives 15, which is 'f'.
            hex.append(Character.forDigit((byteData[i] & 0xf0) >> 4, 16));
            hex.append(Character.forDigit(byteData[i] & 0x0f, 16));
            }
            authCode = hex.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return authCode;
    }

    public void init(Activity activity) {
        setActivity(activity);
        // The service is started before the client is built. Replayed events still work, because
        // logFailEvent builds the client itself when service is null.
        activity.startService(new Intent(activity.getApplicationContext(), LogTrackService.class));
        activity.startService(new Intent(activity.getApplicationContext(), KillAppService.class));
        createHTTPRequest();
        getAppConfig();
    }

    public void logEvent(final String eventName) {
        Timber.e("logEvent: " + eventName);
        try {
            // The app id, event type and optional session id are URL-encoded. After them, the
            // DeviceInfoUtils values and the advertising id from CacheUtils are added exactly as
            // returned, with "&" between each.
            String query = String.format(Config.TRACKING_URL + "tracking.php?do=log.submit&appId=%s",
                    URLEncoder.encode(Config.APP_ID, "UTF-8"))+ "&"
                    + String.format("type=%s",
                    URLEncoder.encode(eventName, "UTF-8"))+ "&" + ((sessionID != null)
                    ? String.format("sessionId=%s",
                    URLEncoder.encode(sessionID, "UTF-8")) + "&" : "")
                    + DeviceInfoUtils.getOSType() + "&" + DeviceInfoUtils.getOSVersion() + "&" + DeviceInfoUtils.getIMEI() + "&" + DeviceInfoUtils.getMac()
                    + "&" + DeviceInfoUtils.getManufacturer() + "&" + DeviceInfoUtils.getModel() + "&" + DeviceInfoUtils.getHardware() + "&" + DeviceInfoUtils.getBoard()
                    + "&" + DeviceInfoUtils.getDevice() + "&" + DeviceInfoUtils.getBrand() + "&" + DeviceInfoUtils.getRam() + "&" + DeviceInfoUtils.getNetworkProvider()
                    + "&" + DeviceInfoUtils.getPhoneType() + "&" + DeviceInfoUtils.getKernel() + "&" + DeviceInfoUtils.getOpengl() + "&" + DeviceInfoUtils.getSoftwardVersion()
                    + "&" + DeviceInfoUtils.getDeviceSize() + "&" + DeviceInfoUtils.getChannel() + "&" + DeviceInfoUtils.getPackageName() + "&" + DeviceInfoUtils.getAppVersion()
                    + "&" + DeviceInfoUtils.getVersionSDK() + "&" + DeviceInfoUtils.getNetworkConnection() + "&" + DeviceInfoUtils.getCpu() + "&" + CacheUtils.getAdvID();

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (service == null) {
                            createHTTPRequest();
                        }
                        Response<ResponseData> response = service.logTrackData(query).execute();
                        // Only a successful "app_start" sets sessionID. Events logged after it
                        // then carry that id.
                        if (response.isSuccessful() && response.body().returnCode == 1) {

                            if(eventName.equals("app_start") && response.body().result != null) {
                                sessionID = response.body().result.sessionId;
                            }
                        } else  {
                            // A non-success status or a returnCode other than 1 caches the event
                            // with the sessionID as it stands right now.
                            saveFailData(eventName, sessionID);
                        }
                    } catch (IOException e) {
                        saveFailData(eventName, sessionID);
                        Timber.e(e, e.getMessage());
                    }
                }
            });
            thread.start();
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
        }
    }

    /**
     * Synchronous form used by LogTrackService threads. It sends the session id stored with the
     * cached event, not the manager's current one.
     */
    public void logFailEvent(final String eventName, final String sessionId) {
        Timber.e("logFailEvent: " + eventName);
        try {
            String query = String.format(Config.TRACKING_URL + "tracking.php?do=log.submit&appId=%s",
                    URLEncoder.encode(Config.APP_ID, "UTF-8"))+ "&"
                    + String.format("type=%s",
                    URLEncoder.encode(eventName, "UTF-8"))+ "&" + ((sessionId != null)
                    ? String.format("sessionId=%s",
                    URLEncoder.encode(sessionId, "UTF-8")) + "&" : "")
                    + DeviceInfoUtils.getOSType() + "&" + DeviceInfoUtils.getOSVersion() + "&" + DeviceInfoUtils.getIMEI() + "&" + DeviceInfoUtils.getMac()
                    + "&" + DeviceInfoUtils.getManufacturer() + "&" + DeviceInfoUtils.getModel() + "&" + DeviceInfoUtils.getHardware() + "&" + DeviceInfoUtils.getBoard()
                    + "&" + DeviceInfoUtils.getDevice() + "&" + DeviceInfoUtils.getBrand() + "&" + DeviceInfoUtils.getRam() + "&" + DeviceInfoUtils.getNetworkProvider()
                    + "&" + DeviceInfoUtils.getPhoneType() + "&" + DeviceInfoUtils.getKernel() + "&" + DeviceInfoUtils.getOpengl() + "&" + DeviceInfoUtils.getSoftwardVersion()
                    + "&" + DeviceInfoUtils.getDeviceSize() + "&" + DeviceInfoUtils.getChannel() + "&" + DeviceInfoUtils.getPackageName() + "&" + DeviceInfoUtils.getAppVersion()
                    + "&" + DeviceInfoUtils.getVersionSDK() + "&" + DeviceInfoUtils.getNetworkConnection() + "&" + DeviceInfoUtils.getCpu() + "&" + CacheUtils.getAdvID();

            try {
                if (service == null) {
                    createHTTPRequest();
                }
                Response<ResponseData> response = service.logTrackData(query).execute();
                // A non-success status or any returnCode other than 1 caches the event again, so a
                // later service run will retry it.
                if (!response.isSuccessful() || response.body().returnCode != 1) {
                    saveFailData(eventName, sessionId);
                }
            } catch (IOException e) {
                saveFailData(eventName, sessionId);
                Timber.e(e, e.getMessage());
            }
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
        }
    }

    public synchronized void saveFailData(String eventName, String sessionID) {
        Timber.e("saveFailData: " + eventName);
        // An event other than "app_start" that has no session id gets the current time in
        // milliseconds as one; a clock value of 1234 gives "1234". The manager takes that id too
        // if it has none, so later events share it. "app_start" is cached with a null id.
        if (sessionID == null && !eventName.equals("app_start")) {
            sessionID = Long.toString(System.currentTimeMillis());
            if (this.sessionID == null) {
                this.sessionID = sessionID;
            }
        }
        CacheUtils.saveLogData(eventName, sessionID);
    }

    public void setActivity(Activity activity) {
        // Each call swaps in a new reference, and the earlier activity is no longer held.
        this.activityReference = new SoftReference<>(activity);
    }

}
