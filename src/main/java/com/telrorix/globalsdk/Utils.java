/*
 * Reads a bundled JSON config asset to decide whether the app has a fixed distribution channel,
 * saving that channel to CacheUtils when there is one. It also provides a helper that reads a
 * whole asset as text.
 */
package com.telrorix.globalsdk;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class Utils {
    /**
     * Returns true only when the asset parses as JSON with a non-empty "channel" string. In that
     * case the channel is also saved through CacheUtils.setChannel. A missing asset, an empty
     * asset or bad JSON all give false.
     */
    public static boolean isFixedChannel() {
        String config = "config_mysquarsdk/mysquar_sdk_config.json";
        boolean result = false;
        try {
            String json = readAsset(App.getContext().getAssets(), config);
            if(json != null && !json.isEmpty()) {
                JSONObject obj = new JSONObject(json);
                if(obj.has("channel")) {
                    String channel = obj.getString("channel");
                    if(channel != null && !channel.isEmpty()) {
                        CacheUtils.setChannel(channel);
                        result = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The lines are joined again with "\n", so a trailing newline is lost. A missing asset returns
     * "", while an empty asset returns null because the first readLine gives null.
     */
    public static String readAsset(AssetManager assets, String assetName) {
        String body = "";
        InputStream stream = null;
        BufferedReader in = null;
        try {
            stream = assets.open(assetName);
            in = new BufferedReader(new InputStreamReader(stream));
            body = in.readLine();
            String line = in.readLine();
            while (line != null) {
                body = body + "\n" + line;
                line = in.readLine();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The stream and the reader are each closed in their own try, so a failure closing one
            // still lets the other close.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return body;
    }
}
