package com.telrorix.globalsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.applinks.AppLinkData;
import com.telrorix.globalsdk.example.GameActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;


@Config(shadows = ShadowAppLinkData.class, instrumentedPackages = "com.facebook.applinks")
public class AttributionTest extends SdkTest {
    @After
    public void removeChannelAsset() {
        // json is static and outlives the test, so it is cleared after each one; otherwise a
        // channel fixed by one test would reach the next.
        ShadowChannelAsset.json = null;
    }

    private void fixChannel(String json) {
        ShadowChannelAsset.json = json;
    }

    private DeepLinkActivity openLink(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Resolving the intent first proves that the manifest routes the link to DeepLinkActivity,
        // which building the activity directly would not show.
        assertEquals(DeepLinkActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(DeepLinkActivity.class, intent).setup().get();
    }

    private void deferredLink(String link) {
        // createFromAlApplinkData reads the al_applink_data extra, so an empty bundle is attached
        // next to the link.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).putExtra("al_applink_data", new Bundle());
        AppLinkData data = AppLinkData.createFromAlApplinkData(intent);
        // Stands in for the completion of App's fetch; this throws if App never asked for a
        // deferred link, because handler is then still null.
        ShadowAppLinkData.handler.onDeferredAppLinkDataFetched(data);
    }

    private void referrer(String referrer) {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        // Idling the main looper lets the receiver's effects settle before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deepLinkStoresTheChannelAndOpensTheGame() {
        DeepLinkActivity activity = openLink("globalsdk://open?utm_source=partner");
        assertEquals("partner", CacheUtils.getChannel());
        assertEquals(2222, CacheUtils.getInstallSource());
        assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void installReferrerStoresSource1111AndIgnoresBadReferrers() {
        // The first referrer is rejected, leaving the source at -1; the second, with a bare
        // utm_medium key before utm_source, is accepted.
        referrer("utm_source=%28not%20set%29&utm_medium=cpc");
        assertEquals(-1, CacheUtils.getInstallSource());
        referrer("utm_medium&utm_source=ads");
        assertEquals(1111, CacheUtils.getInstallSource());
        assertEquals("ads", CacheUtils.getChannel());
    }

    @Test
    public void deferredAppLinkStoresSource4444() throws Exception {
        assertNotNull(ShadowAppLinkData.handler);
        deferredLink("globalsdk://open?utm_source=facebook");
        assertEquals(4444, CacheUtils.getInstallSource());
        assertEquals("facebook", CacheUtils.getChannel());
        SDKManager.getInstance().logEvent("level_up");
        // The deferred channel must also reach later events, as the channel parameter of the
        // level_up request.
        assertEquals("facebook", awaitRequest("type", "level_up").get("channel"));
    }

    @Test
    public void referrerSourceWinsOverDeepAndDeferredLinks() {
        // The referrer comes first, so neither link changes source 1111 afterwards, yet the deep
        // link still overwrites the channel with partner.
        referrer("utm_source=ads");
        openLink("globalsdk://open?utm_source=partner");
        assertEquals(1111, CacheUtils.getInstallSource());
        deferredLink("globalsdk://open?utm_source=facebook");
        assertEquals(1111, CacheUtils.getInstallSource());
        assertEquals("partner", CacheUtils.getChannel());
    }

    @Test
    public void deferredLinkReplacesADeepLinkSource() {
        openLink("globalsdk://open?utm_source=partner");
        deferredLink("globalsdk://open?utm_source=facebook");
        assertEquals(4444, CacheUtils.getInstallSource());
    }

    @Test
    @Config(shadows = ShadowChannelAsset.class)
    public void aFixedChannelStopsDeepAndDeferredLinks() {
        fixChannel("{\"channel\":\"store\"}");
        assertTrue(Utils.isFixedChannel());
        openLink("globalsdk://open?utm_source=partner");
        deferredLink("globalsdk://open?utm_source=facebook");
        assertEquals("store", CacheUtils.getChannel());
        assertEquals(-1, CacheUtils.getInstallSource());
    }

    @Test
    @Config(shadows = ShadowChannelAsset.class)
    public void aMissingOrBadChannelAssetFixesNothing() {
        // Without json the shadow throws FileNotFoundException; unparseable JSON and an empty
        // channel value must each count as not fixed either.
        assertFalse(Utils.isFixedChannel());
        fixChannel("{channel");
        assertFalse(Utils.isFixedChannel());
        fixChannel("{\"channel\":\"\"}");
        assertFalse(Utils.isFixedChannel());
    }
}
