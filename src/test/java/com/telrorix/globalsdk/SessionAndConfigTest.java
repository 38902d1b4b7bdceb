/*
 * Checks the session lifecycle and the SDK's setup against the shared server: Config values read
 * from manifest meta-data, a single app_start per foreground, an app_close with that session once
 * the UI is hidden, and the app.getInfo request with its auth code and the banner it leads to. It
 * also covers the cases that must show no banner, the hex format of the auth code and
 * KillAppService's lifecycle. Tests that change static Config fields restore them in finally
 * blocks, because those fields outlive the test.
 */
package com.telrorix.globalsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentCallbacks2;
import android.content.Intent;

import com.telrorix.globalsdk.example.ExampleGameRun;
import com.telrorix.globalsdk.example.GameActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Map;

import standin.StandInServer;

public class SessionAndConfigTest extends SdkTest {
    @Test
    public void settingsComeFromTheManifestAndAMissingKeyIsEmpty() throws Exception {
        assertEquals("demo_game", Config.APP_ID);
        assertEquals("demo_secret", Config.SECRET_KEY);
        assertEquals(server.url(), Config.TRACKING_URL);
        // getMetaDataByKey is private, so it is called by reflection; a key that is absent from
        // the meta-data yields an empty string, not null.
        Method lookup = Config.class.getDeclaredMethod("getMetaDataByKey", String.class);
        lookup.setAccessible(true);
        assertEquals("", lookup.invoke(null, "com.telrorix.globalsdk.absent"));
    }

    @Test
    public void foregroundSendsAppStartOnceAndBackgroundSendsAppCloseWithItsSession() throws Exception {
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        assertNotNull(awaitRequest("type", "app_start"));
        ExampleGameRun.runMainLooperUntil(() -> SDKManager.getInstance().sessionID != null);
        String session = SDKManager.getInstance().sessionID;
        // Resuming again while already in the foreground must send no second app_start, as the
        // final count over this test's requests confirms.
        game.pause().resume();
        // TRIM_MEMORY_UI_HIDDEN, not the pause, is what moves TrackStateApp to background and
        // triggers app_close.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        Map<String, String> close = awaitRequest("type", "app_close");
        assertEquals(session, close.get("sessionId"));
        // app_close carries device and channel fields as well as the session.
        assertTrue(close.containsKey("density") && close.containsKey("board") && close.containsKey("channel"));
        assertTrue(close.containsKey("advertisingIdClient"));
        long starts = server.requests().subList(seen, server.requests().size()).stream().filter(r -> "app_start".equals(r.get("type"))).count();
        assertEquals(1, starts);
    }

    @Test
    public void initializeStartsTheServicesAndShowsTheServersBanner() throws Exception {
        // A build that is not debuggable writes no URL with the auth code to the log.
        java.io.ByteArrayOutputStream logged = new java.io.ByteArrayOutputStream();
        // Collects whatever is logged under OkHttp's client logger while the game starts.
        java.util.logging.Logger okhttp = java.util.logging.Logger.getLogger("okhttp3.OkHttpClient");
        java.util.logging.StreamHandler handler = new java.util.logging.StreamHandler(logged, new java.util.logging.SimpleFormatter());
        okhttp.addHandler(handler);
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        Map<String, String> getInfo = awaitRequest("do", "app.getInfo");
        // The expected code is getAuthCode over the action, secret key and app id joined by
        // underscores, which with this manifest is app_getInfo_demo_secret_demo_game.
        assertEquals(SDKManager.getInstance().getAuthCode("app_getInfo_demo_secret_demo_game"), getInfo.get("authCode"));
        ExampleGameRun.runMainLooperUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof BannerDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        java.util.List<String> started = new java.util.ArrayList<>();
        // Drains every started-service intent, since only membership is checked and not order.
        for (Intent intent; (intent = shadowOf(game).getNextStartedService()) != null; ) {
            started.add(String.valueOf(intent.getComponent()));
        }
        assertTrue(started.toString(), started.contains(new android.content.ComponentName(game, LogTrackService.class).toString())
                && started.contains(new android.content.ComponentName(game, KillAppService.class).toString()));
        // A StreamHandler buffers its output, so it is flushed before the captured text is read.
        okhttp.removeHandler(handler);
        handler.flush();
        assertFalse(logged.toString(), logged.toString().contains("authCode"));
    }

    @Test
    public void aWrongSecretOrAConfigWithoutBannerShowsNone() throws Exception {
        String secret = Config.SECRET_KEY;
        // With a wrong secret, the config reply must not produce a banner; the getInfo request is
        // confirmed sent before the check.
        Config.SECRET_KEY = "wrong";
        try {
            Robolectric.buildActivity(GameActivity.class).setup();
            assertNotNull(awaitRequest("do", "app.getInfo"));
            Thread.sleep(500);
            ExampleGameRun.runMainLooperUntil(() -> true);
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            Config.SECRET_KEY = secret;
        }

        // A server with no banner answers returnCode 1 with no result.
        java.util.Properties data = StandInServer.load("stubs/server/server.properties");
        data.stringPropertyNames().stream().filter(key -> key.startsWith("banner.")).forEach(data::remove);
        // A separate server on its own free port, so the shared server's data stays intact for
        // other tests.
        StandInServer bare = new StandInServer(0, data);
        String configUrl = Config.CONFIG_URL;
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        java.util.List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Exceptions on background threads would otherwise not fail the test; collecting them
        // checks that a reply without a result crashes no thread.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        try {
            Config.CONFIG_URL = bare.url();
            Robolectric.buildActivity(GameActivity.class).setup();
            ExampleGameRun.runMainLooperUntil(() -> !bare.requests().isEmpty());
            Thread.sleep(500);
            ExampleGameRun.runMainLooperUntil(() -> true);
            assertTrue(crashes.toString(), crashes.isEmpty());
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
            Config.CONFIG_URL = configUrl;
            bare.stop();
        }
    }

    @Test
    public void authCodeIsLowercaseHexKeepingLeadingZeros() throws Exception {
        // md5("a") = 0cc175b9c0f1b6a831c399e269772661: its first byte is below 0x10.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", SDKManager.getInstance().getAuthCode("a"));
    }

    @Test
    public void killAppServiceIsStickyAndStopsWhenTheTaskIsRemoved() {
        ServiceController<KillAppService> controller = Robolectric.buildService(KillAppService.class).create();
        // START_STICKY asks Android to recreate the service after it is killed; onTaskRemoved,
        // which comes when the app's task is cleared, must make the service stop itself.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(new Intent(), 0, 1));
        controller.get().onTaskRemoved(new Intent());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
