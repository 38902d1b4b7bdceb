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
    private static final String MYSQUAR_SDK_SECCRET_PROPERTY_NAME = "com.telrorix.globalsdk.secretKey";
    private static final String MYSQUAR_SDK_APP_ID_PROPERTY_NAME = "com.telrorix.globalsdk.appId";

    public static String SECRET_KEY = "";

    public static String APP_ID = "";

    /**
     * Returns "" when the lookup throws, for example when the application has no meta-data bundle.
     * A bundle that simply lacks the key returns null instead.
     */
    private static String getMetaDataByKey(String key) {
        String value = "";
        try {
            Context context = App.getContext();
            ApplicationInfo ai;
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            value = bundle.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    static {
        Timber.e("Init Config");
        // Each key triggers its own package-manager lookup; a failure on one leaves the other
        // unaffected.
        SECRET_KEY = getMetaDataByKey(MYSQUAR_SDK_SECCRET_PROPERTY_NAME);
        APP_ID = getMetaDataByKey(MYSQUAR_SDK_APP_ID_PROPERTY_NAME);
    }
}
