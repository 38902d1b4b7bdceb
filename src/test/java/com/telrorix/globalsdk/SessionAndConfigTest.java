package com.telrorix.globalsdk;

import static org.junit.Assert.assertEquals;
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

public class SessionAndConfigTest extends SdkTest {
    @Test
    public void settingsComeFromTheManifestAndAMissingKeyIsEmpty() throws Exception {
        assertEquals("demo_game", Config.APP_ID);
        assertEquals("demo_secret", Config.SECRET_KEY);
        assertEquals(server.url(), Config.TRACKING_URL);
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
        game.pause().resume();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        Map<String, String> close = awaitRequest("type", "app_close");
        assertEquals(session, close.get("sessionId"));
        assertTrue(close.containsKey("density") && close.containsKey("board") && close.containsKey("channel"));
        assertTrue(close.containsKey("advertisingIdClient"));
        long starts = server.requests().subList(seen, server.requests().size()).stream().filter(r -> "app_start".equals(r.get("type"))).count();
        assertEquals(1, starts);
    }

    @Test
    public void initializeStartsTheServicesAndShowsTheServersBanner() throws Exception {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        Map<String, String> getInfo = awaitRequest("do", "app.getInfo");
        assertEquals(SDKManager.getInstance().getAuthCode("app_getInfo_demo_secret_demo_game"), getInfo.get("authCode"));
        ExampleGameRun.runMainLooperUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof BannerDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        java.util.List<String> started = new java.util.ArrayList<>();
        for (Intent intent; (intent = shadowOf(game).getNextStartedService()) != null; ) {
            started.add(String.valueOf(intent.getComponent()));
        }
        assertTrue(started.toString(), started.contains(new android.content.ComponentName(game, LogTrackService.class).toString())
                && started.contains(new android.content.ComponentName(game, KillAppService.class).toString()));
    }

    @Test
    public void aWrongSecretShowsNoBanner() throws Exception {
        String secret = Config.SECRET_KEY;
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
    }

    @Test
    public void authCodeIsLowercaseHexKeepingLeadingZeros() throws Exception {
        // md5("a") = 0cc175b9c0f1b6a831c399e269772661: its first byte is below 0x10.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", SDKManager.getInstance().getAuthCode("a"));
    }

    @Test
    public void killAppServiceIsStickyAndStopsWhenTheTaskIsRemoved() {
        ServiceController<KillAppService> controller = Robolectric.buildService(KillAppService.class).create();
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(new Intent(), 0, 1));
        controller.get().onTaskRemoved(new Intent());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
