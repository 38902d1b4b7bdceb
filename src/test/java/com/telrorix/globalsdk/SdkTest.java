/*
 * Gives each subclass test a freshly installed game against one server held in a static field and
 * created only while it is null. Port 0 lets a free port be chosen, and that port is kept so that
 * a test can restart the server at the same URL. seen records the request count at the start, so
 * awaitRequest matches only requests made during this test.
 */
package com.telrorix.globalsdk;

import android.app.Application;

import com.telrorix.globalsdk.example.ExampleGameRun;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import standin.StandInServer;

/**
 * Installs the example game against one in-process stand-in server, and clears the SDK's
 * singletons that a new Application would not clear.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    static StandInServer server;
    static int port;
    Application app;
    int seen;

    @Before
    public void installGame() throws Exception {
        if (server == null) {
            server = new StandInServer(0, StandInServer.load("stubs/server/server.properties"));
            port = new java.net.URL(server.url()).getPort();
        }
        app = RuntimeEnvironment.getApplication();
        ExampleGameRun.installGame(app, server.url());
        for (Class<?> type : new Class<?>[]{SDKManager.class, CacheUtils.class}) {
            // These names must match the fields in SDKManager and CacheUtils; after a rename,
            // every test fails here with NoSuchFieldException.
            java.lang.reflect.Field field = type.getDeclaredField(type == SDKManager.class ? "instance" : "sharedPreferences");
            field.setAccessible(true);
            field.set(null, null);
        }
        seen = server.requests().size();
    }

    /** The first request since the test began whose parameter has the value, waited for. */
    Map<String, String> awaitRequest(String name, String value) throws InterruptedException {
        // A one-element array lets the lambda pass the match out; the result stays null if nothing
        // matched within the ten-second wait.
        final Map<String, String>[] found = new Map[1];
        ExampleGameRun.runMainLooperUntil(() -> {
            List<Map<String, String>> requests = server.requests();
            for (Map<String, String> request : requests.subList(seen, requests.size())) {
                if (value.equals(request.get(name))) {
                    found[0] = request;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
