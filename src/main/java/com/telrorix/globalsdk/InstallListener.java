/*
 * Receives the install-referrer broadcast, decodes the "referrer" extra as a query string and, if
 * it names a real utm_source, records install source 1111 and that channel. App's deferred-link
 * handler skips its own attribution once 1111 is stored, so this source takes precedence there.
 */
package com.telrorix.globalsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

public class InstallListener extends BroadcastReceiver {
    /**
     * Splits on "&" and then on the first "=", decoding both sides:
     * "utm_source=news&utm_medium=cpc" becomes {utm_source=news, utm_medium=cpc}. A repeated key
     * keeps its last value.
     */
    private Map<String, String> getHashMapFromQuery(String query) throws UnsupportedEncodingException {
        String[] params = query.split("&");
        Map<String, String> map = new LinkedHashMap<>();
        for (String param : params) {
            // A pair with no "=" gives -1 here and is skipped, so the other pairs are still read.
            int index = param.indexOf("=");
            if (index < 0) {
                continue;
            }
            String name = URLDecoder.decode(param.substring(0, index), "UTF-8");
            String value = URLDecoder.decode(param.substring(index + 1), "UTF-8");
            map.put(name, value);
        }
        return map;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            String source = extras.getString("referrer");
            if (source != null && !source.isEmpty()) {
                Map<String, String> params = getHashMapFromQuery(source);
                String channel = params.get("utm_source");
                // Skips a missing or empty source and placeholder values containing "not set" in
                // any case, for example "(not set)".
                boolean isAdwords = channel != null && !channel.isEmpty() && !channel.toLowerCase(Locale.ENGLISH).contains("not set");
                if (isAdwords) {
                    CacheUtils.setInstallSource(1111);
                    CacheUtils.setChannel(channel);
                }
            }
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
        }
    }
}
