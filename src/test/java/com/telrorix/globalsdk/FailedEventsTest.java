/*
 * Covers the queue of events that failed to send, kept in the "PREF" preferences as numbered
 * eventN and sessionN entries with their count under index. A send fails through a stopped server,
 * an app id that the server refuses, or a tracking path that answers with an error, and
 * LogTrackService replays the queue later. Stopping the server frees its port, so restartServer
 * brings up a new StandInServer on the same port.
 */
package com.telrorix.globalsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Pair;

import com.telrorix.globalsdk.example.ExampleGameRun;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

public class FailedEventsTest extends SdkTest {
    private SharedPreferences prefs() {
        return app.getSharedPreferences("PREF", 0);
    }

    private void restartServer() throws Exception {
        // Reusing the static port keeps the URLs already in Config and the manifest valid; seen
        // returns to 0 because the new server's request list starts empty.
        server = new StandInServer(port, StandInServer.load("stubs/server/server.properties"));
        seen = 0;
    }

    @Test
    public void failedEventsAreCachedAndReplayedWithTheirOwnSession() throws Exception {
        server.stop();
        try {
            SDKManager.getInstance().logEvent("level_up");
            // Waits up to ten seconds for the failed event to be counted in the queue.
            assertTrue(ExampleGameRun.runMainLooperUntil(() -> prefs().getInt("index", 0) == 1));
        } finally {
            restartServer();
        }
        String session = prefs().getString("session1", null);
        assertNotNull(session);
        // The replay must send the event with the session saved when it failed, not a new one;
        // awaiting the pool ensures the replay has finished before index is checked for 0.
        LogTrackService service = Robolectric.buildIntentService(LogTrackService.class, new Intent(app, LogTrackService.class)).create().handleIntent().get();
        assertEquals(session, awaitRequest("type", "level_up").get("sessionId"));
        assertTrue(service.pool.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals(0, prefs().getInt("index", -1));
    }

    @Test
    public void aRefusedSendIsCachedWithTheCurrentSessionAndAFailedReplayAgain() throws Exception {
        String appId = Config.APP_ID;
        // An app id that the server refuses makes the send fail while the server is up; the event
        // must be cached under the session current at that time, s1.
        Config.APP_ID = "unknown_game";
        try {
            SDKManager.getInstance().sessionID = "s1";
            SDKManager.getInstance().logEvent("level_up");
            assertTrue(ExampleGameRun.runMainLooperUntil(() -> prefs().getInt("index", 0) == 1));
            assertEquals("s1", prefs().getString("session1", null));
        } finally {
            Config.APP_ID = appId;
        }
        server.stop();
        try {
            // With the server down, this send of a given session is queued as entry 2, keeping
            // that session.
            SDKManager.getInstance().logFailEvent("shop_open", "s2");
        } finally {
            restartServer();
        }
        assertEquals("shop_open", prefs().getString("event2", null));
        assertEquals("s2", prefs().getString("session2", null));
        // A replay that the server refuses by its HTTP status is cached again too.
        String trackingUrl = Config.TRACKING_URL;
        // The gone/ path reaches the live server but gets refused, so this replay lands as entry
        // 3.
        Config.TRACKING_URL = server.url() + "gone/";
        try {
            SDKManager.getInstance().logFailEvent("shop_open", "s3");
        } finally {
            Config.TRACKING_URL = trackingUrl;
        }
        assertEquals("s3", prefs().getString("session3", null));
    }

    @Test
    public void onlyAppStartIsCachedWithoutASession() {
        SDKManager manager = SDKManager.getInstance();
        // app_start is queued with an empty session, while any other event given a null session
        // gets manager.sessionID, which must parse as a positive long.
        manager.saveFailData("app_start", null);
        manager.saveFailData("level_up", null);
        List<Pair<String, String>> queue = CacheUtils.getAllLogData();
        assertEquals("", queue.get(0).second);
        assertEquals(manager.sessionID, queue.get(1).second);
        assertTrue(Long.parseLong(manager.sessionID) > 0);
    }

    @Test
    public void readingTheQueueDrainsItInOrder() {
        // Reading the queue also empties it and restarts the numbering, so a later save is read
        // back as the first entry.
        CacheUtils.saveLogData("a", "1");
        CacheUtils.saveLogData("b", "2");
        List<Pair<String, String>> queue = CacheUtils.getAllLogData();
        assertEquals("a", queue.get(0).first);
        assertEquals("2", queue.get(1).second);
        assertTrue(CacheUtils.getAllLogData().isEmpty());
        CacheUtils.saveLogData("c", "3");
        assertEquals("c", CacheUtils.getAllLogData().get(0).first);
    }
}
