/*
 * Loads the SDK's secret key and app ID from the application manifest's meta-data into public
 * static fields. The static initializer runs the first time Config is used, so App.getContext must
 * already be set by then.
 */
package com.telrorix.globalsdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import timber.log.Timber;

public class Config {
    private static final String MYSQUAR_SDK_SECRET_PROPERTY_NAME = "com.telrorix.globalsdk.secretKey";
    private static final String MYSQUAR_SDK_APP_ID_PROPERTY_NAME = "com.telrorix.globalsdk.appId";
    private static final String TRACKING_URL_PROPERTY_NAME = "com.telrorix.globalsdk.trackingUrl";
    private static final String CONFIG_URL_PROPERTY_NAME = "com.telrorix.globalsdk.configUrl";

    public static String SECRET_KEY = "";

    public static String APP_ID = "";

    /**
     * Base address of the tracking server (ends with "/") and address of the config endpoint;
     * the given https addresses are kept when the manifest has no value for them.
     */
    public static String TRACKING_URL = "https://tracking.gameservice.example/";

    public static String CONFIG_URL = "https://api.gameservice.example/";

    /**
     * Returns "" when the lookup throws, for example when the application has no meta-data bundle.
     * A bundle that simply lacks the key returns "" too.
     */
    private static String getMetaDataByKey(String key) {
        String value = "";
        try {
            Context context = App.getContext();
            ApplicationInfo ai;
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            value = bundle.getString(key, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    static {
        Timber.e("Init Config");
        // Each key triggers its own package-manager lookup; a failure on one leaves the other
        // unaffected.
        SECRET_KEY = getMetaDataByKey(MYSQUAR_SDK_SECRET_PROPERTY_NAME);
        APP_ID = getMetaDataByKey(MYSQUAR_SDK_APP_ID_PROPERTY_NAME);
        String trackingUrl = getMetaDataByKey(TRACKING_URL_PROPERTY_NAME);
        if (!trackingUrl.isEmpty()) {
            TRACKING_URL = trackingUrl;
        }
        String configUrl = getMetaDataByKey(CONFIG_URL_PROPERTY_NAME);
        if (!configUrl.isEmpty()) {
            CONFIG_URL = configUrl;
        }
    }
}
