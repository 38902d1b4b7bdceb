package com.telrorix.globalsdk;

import android.content.Context;

import com.facebook.applinks.AppLinkData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Facebook's servers are not reachable here: this Robolectric shadow keeps the handler that App
 * asks the deferred app link with, so a test can hand it its AppLinkData.
 */
@Implements(AppLinkData.class)
public class ShadowAppLinkData {
    static AppLinkData.CompletionHandler handler;

    @Implementation
    protected static void fetchDeferredAppLinkData(Context context, AppLinkData.CompletionHandler completionHandler) {
        handler = completionHandler;
    }
}
