/*
 * Persists SDK state in one private SharedPreferences file named "PREF": the advertising ID,
 * attribution channel, install source code, and a numbered queue of event/session pairs. The
 * preferences object is created lazily from App.getContext, so none of these methods can run
 * before App.onCreate has set that context. Writers use apply, so values are written to disk
 * asynchronously but can be read back from memory straight away.
 */
package com.telrorix.globalsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import java.net.URLEncoder;
import java.util.ArrayList;

import timber.log.Timber;

public class CacheUtils {
    /**
     * Returns a ready-made query-string fragment; a missing ID yields "advertisingIdClient=" with
     * an empty value, and any encoding failure yields "".
     */
    public static String getAdvID() {
        String value;
        try {
            value = String.format("advertisingIdClient=%s", URLEncoder.encode(getSharedPreferences().getString("ads_id", ""), "UTF-8"));
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
            value = "";
        }
        return value;
    }

    /**
     * Reads entries event1/session1 up to eventN/sessionN, where N is the stored "index", and then
     * resets the counter. The old keys are not removed; they are simply overwritten by later
     * saves.
     */
    public static ArrayList<Pair<String, String>> getAllLogData() {
        ArrayList<Pair<String, String>> data = new ArrayList<>();
        int max = getSharedPreferences().getInt("index", 0);
        for (int i = 0; i < max; i++) {
            Pair<String, String> item = new Pair<>(getSharedPreferences().getString("event" + (i + 1), ""),
                    getSharedPreferences().getString("session" + (i + 1), ""));
            data.add(item);
        }

        // Resetting to 0 drains the queue, so a second call returns an empty list until
        // saveLogData runs again.
        getSharedPreferences().edit().putInt("index", 0).apply();

        return data;
    }

    public static String getChannel() {
        return getSharedPreferences().getString("channel", "");
    }

    /**
     * -1 means no source has been recorded; DeepLinkActivity only writes its code while the value
     * is still -1.
     */
    public static int getInstallSource() {
        return getSharedPreferences().getInt("install_source", -1);
    }

    private static final String PREF_FILE = "PREF";
    private static SharedPreferences sharedPreferences;

    /**
     * Caches the instance in a static field after the first call; later calls reuse it.
     */
    private static SharedPreferences getSharedPreferences() {
        if (sharedPreferences == null) {
            sharedPreferences = App.getContext().getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    public static void saveLogData(String eventType, String sessionID) {
        // Keys are 1-based: with index 2, the next call writes event3 and session3 and sets index
        // to 3.
        int max = getSharedPreferences().getInt("index", 0) + 1;
        getSharedPreferences().edit().putString("event" + max, eventType)
                .putString("session" + max, sessionID)
                .putInt("index", max).apply();
    }

    public static void setAdvID(String advID) {
        getSharedPreferences().edit().putString("ads_id", advID).apply();
    }

    public static void setChannel(String channel) {
        getSharedPreferences().edit().putString("channel", channel).apply();
    }

    public static void setInstallSource(int installSource) {
        getSharedPreferences().edit().putInt("install_source", installSource).apply();
    }
}
