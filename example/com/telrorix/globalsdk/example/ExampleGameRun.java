/*
 * Runs the example game's app under Robolectric, the Android host here, against the stand-in
 * server given by -Dglobalsdk.server (see the README): Android creates App, GameActivity starts,
 * the banner dialog shows, the app goes to the background and back, and the services that the SDK
 * started run. Logs and the server's answers go to the output.
 */
package com.telrorix.globalsdk.example;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.telrorix.globalsdk.KillAppService;
import com.telrorix.globalsdk.LogTrackService;
import com.telrorix.globalsdk.SDKManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExampleGameRun {
    /**
     * What installing the game does here: GameActivity becomes the app's launcher, and the
     * manifest's server setting points at the given server.
     */
    public static void installGame(Application app, String serverUrl) {
        ComponentName game = new ComponentName(app, GameActivity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        metaData.putString("com.telrorix.globalsdk.trackingUrl", serverUrl);
        metaData.putString("com.telrorix.globalsdk.configUrl", serverUrl);
    }

    /** Lets the main looper run until the condition holds, for at most ten seconds. */
    public static boolean runMainLooperUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        installGame(app, System.getProperty("globalsdk.server"));

        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        runMainLooperUntil(() -> ShadowDialog.getLatestDialog() != null && SDKManager.getInstance().sessionID != null);
        System.out.println("[example] dialog shown: " + ShadowDialog.getLatestDialog());
        System.out.println("[example] session id: " + SDKManager.getInstance().sessionID);

        game.pause().stop();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        game.start().resume();

        Intent logTrack = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(LogTrackService.class, logTrack).create().handleIntent();
        Intent killApp = shadowOf(app).getNextStartedService();
        Robolectric.buildService(KillAppService.class, killApp).create().startCommand(0, 1);
        System.out.println("[example] started: " + logTrack.getComponent().getShortClassName()
                + ", " + killApp.getComponent().getShortClassName());
        Thread.sleep(2000);
    }
}
