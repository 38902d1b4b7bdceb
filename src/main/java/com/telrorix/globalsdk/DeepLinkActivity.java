/*
 * Entry activity for incoming deep links. It reads a utm_source query parameter from the link URI,
 * stores it as the channel, and records install source 2222 only if no source was set yet. It then
 * forwards to the package's launcher activity and finishes, so the user goes straight on to the
 * normal start screen.
 */
package com.telrorix.globalsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import timber.log.Timber;

public class DeepLinkActivity extends Activity {
    /**
     * Finds the launcher activity's class name from the package's launch intent, and returns null
     * when the package has no launcher or the name is empty.
     */
    private String getLaunchClass(Context context) {
        String packageName = context.getPackageName();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            return null;
        }
        String launchClassName = launchIntent.getComponent().getClassName();
        if (launchClassName == null || launchClassName.isEmpty()) {
            return null;
        }
        return launchClassName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (!Utils.isFixedChannel()) {
                Intent intent = getIntent();
                // Requires both link data and a non-empty action; a plain launch with no URI skips
                // attribution.
                if (intent != null && intent.getData() != null && intent.getAction() != null && !intent.getAction().isEmpty()) {
                    String channel = intent.getData().getQueryParameter("utm_source");

                    if (channel != null && !channel.isEmpty()) {
                        Timber.e("Chanel: " + channel);
                        // The channel is overwritten by every deep link, but the install source
                        // below is set only once.
                        CacheUtils.setChannel(channel);
                        if (CacheUtils.getInstallSource() == -1) {
                            CacheUtils.setInstallSource(2222);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Timber.e(e, e.getMessage());
        }

        // If no launcher class is found, the activity does not finish and stays open.
        String launchActivity = getLaunchClass(getApplicationContext());
        if (launchActivity != null && !launchActivity.isEmpty()) {
            Intent intent = new Intent();
            intent.setClassName(getApplicationContext(), launchActivity);
            startActivity(intent);
            finish();
        }

    }
}
