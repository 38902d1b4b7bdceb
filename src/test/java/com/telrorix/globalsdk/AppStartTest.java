/*
 * Checks that Robolectric creates the manifest's App before any test code runs, with its libraries
 * started and its settings read: a context, Fresco, the Facebook SDK, Timber, the cached
 * advertising id and Config.APP_ID.
 */
package com.telrorix.globalsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.facebook.FacebookSdk;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void androidCreatesAppFromTheManifest() {
        // Drains whatever was queued on the main looper during startup, so the checks below see
        // its results.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(App.getContext());
        assertTrue(Fresco.hasBeenInitialized());
        assertTrue(FacebookSdk.isInitialized());
        assertTrue(Timber.treeCount() > 0);
        assertEquals("advertisingIdClient=", CacheUtils.getAdvID());
        assertEquals("demo_game", Config.APP_ID);
    }
}
