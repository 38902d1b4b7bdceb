/*
 * Drives BannerDialog and WebviewDialog directly on a plain Activity, with images and pages served
 * by the server that SdkTest set up. show builds a ResponseData.Banner with a chosen action and
 * image and displays it. The tests then click its views, fake Fresco's final-image callback to see
 * how the window is sized, and call the WebView's client and download listener through Robolectric
 * shadows.
 */
package com.telrorix.globalsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.image.QualityInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

public class BannerTest extends SdkTest {
    /**
     * Each call to show replaces this, so getNextStartedActivity reads the Activity behind the
     * latest dialog.
     */
    private Activity game;

    private BannerDialog show(String action, String image) {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Banner is an inner class, so it needs an enclosing ResponseData instance.
        ResponseData.Banner banner = new ResponseData().new Banner();
        banner.action = action;
        banner.link = server.url() + "event.html";
        banner.image = image;
        BannerDialog dialog = new BannerDialog(game, banner);
        dialog.show();
        return dialog;
    }

    @Test
    public void bannerActionsOpenTheLinkAndAlwaysClose() {
        // Each action gets a fresh dialog: "empty" opens a WebviewDialog, "web_out" starts
        // ACTION_VIEW for the link, any other value starts nothing, and every one of them
        // dismisses the banner.
        BannerDialog empty = show("empty", server.url() + "banner.png");
        empty.findViewById(R.id.image).performClick();
        assertFalse(empty.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof WebviewDialog);

        BannerDialog webOut = show("web_out", server.url() + "banner.png");
        webOut.findViewById(R.id.image).performClick();
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.url() + "event.html", view.getDataString());
        assertFalse(webOut.isShowing());

        BannerDialog other = show("other", server.url() + "banner.png");
        other.findViewById(R.id.image).performClick();
        assertNull(shadowOf(game).getNextStartedActivity());
        assertFalse(other.isShowing());

        BannerDialog closed = show("empty", server.url() + "banner.png");
        closed.findViewById(R.id.btnClose).performClick();
        assertFalse(closed.isShowing());

        // An empty image URL makes the dialog dismiss itself only once the queued main-looper work
        // has run, so the looper is idled before the check.
        BannerDialog noImage = show("empty", "");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(noImage.isShowing());
    }

    private int[] windowForImage(int width, int height) throws Exception {
        BannerDialog dialog = show("empty", server.url() + "banner.png");
        SimpleDraweeView image = dialog.findViewById(R.id.image);
        // Fresco keeps the listener behind a non-public getter, so reflection fetches the one that
        // BannerDialog attached to the controller.
        Method getListener = AbstractDraweeController.class.getDeclaredMethod("getControllerListener");
        getListener.setAccessible(true);
        ControllerListener<ImageInfo> listener = (ControllerListener<ImageInfo>) getListener.invoke(image.getController());
        // Reports the image as loaded at the given size, which is when the dialog resizes its
        // window; the returned pair is the window's width and height.
        listener.onFinalImageSet("banner", new ImageInfo() {
            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public QualityInfo getQualityInfo() {
                return null;
            }
        }, null);
        return new int[]{dialog.getWindow().getAttributes().width, dialog.getWindow().getAttributes().height};
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-port-mdpi")
    public void portraitKeepsTheScreenWidth() throws Exception {
        // Portrait at w400dp mdpi is 400px wide: an 800x400 image keeps the full width, and its
        // height scales by 400/800 to 200.
        int[] window = windowForImage(800, 400);
        assertEquals(400, window[0]);
        assertEquals(200, window[1]);
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp-land-mdpi")
    public void landscapeKeepsTheScreenHeight() throws Exception {
        // In landscape the height is kept instead, read here from the display metrics: if the
        // display reports 400px, the 2:1 image gives an 800x400 window.
        int[] window = windowForImage(800, 400);
        int screenHeight = app.getResources().getDisplayMetrics().heightPixels;
        assertEquals(screenHeight * 2, window[0]);
        assertEquals(screenHeight, window[1]);
    }

    @Test
    public void webViewDialogLoadsInsideAndEnqueuesDownloads() {
        game = Robolectric.buildActivity(Activity.class).get();
        WebviewDialog dialog = new WebviewDialog(game, server.url() + "event.html");
        dialog.show();
        WebView web = dialog.findViewById(R.id.webView);
        assertEquals(server.url() + "event.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // true means that the client handled the URL itself by loading it in the same WebView, as
        // the last loaded URL then shows.
        assertTrue(client.shouldOverrideUrlLoading(web, server.url() + "other.html"));
        assertEquals(server.url() + "other.html", shadowOf(web).getLastLoadedUrl());
        View loading = dialog.findViewById(R.id.webLoading);
        client.onPageStarted(web, server.url(), null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        client.onPageFinished(web, server.url());
        assertEquals(View.GONE, loading.getVisibility());

        // The blob: URL is not enqueued, while the plain http URL becomes a DownloadManager
        // request, so the count is 1 after both calls and the latest toast comes from the second.
        shadowOf(web).getDownloadListener().onDownloadStart("blob:" + server.url() + "file", "agent", "", "image/png", 10);
        shadowOf(web).getDownloadListener().onDownloadStart(server.url() + "banner.png", "agent", "", "image/png", 10);
        DownloadManager downloads = (DownloadManager) game.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast());

        dialog.findViewById(R.id.btnClose).performClick();
        assertFalse(dialog.isShowing());
    }
}
