/*
 * Turns activity and memory callbacks into app-level foreground and background changes for App.
 * The first activity that resumes while the app is in the background marks it foreground and calls
 * onAppForegrounded; onTrimMemory with TRIM_MEMORY_UI_HIDDEN, which comes when the app's whole UI
 * is hidden, marks it background and calls onAppBackgrounded. Each change is reported once, so a
 * second resume while in the foreground reports nothing. The other callbacks do nothing.
 */
package com.telrorix.globalsdk;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

public class TrackStateApp implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    public interface LifecycleDelegate {
        void onAppBackgrounded();

        void onAppForegrounded();
    }

    private final LifecycleDelegate lifecycleDelegate;
    /**
     * Starts false, so the first resumed activity counts as the app coming to the foreground.
     */
    private boolean appInForeground;

    public TrackStateApp(LifecycleDelegate lifecycleDelegate) {
        this.lifecycleDelegate = lifecycleDelegate;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!appInForeground) {
            appInForeground = true;
            lifecycleDelegate.onAppForegrounded();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        if (level == TRIM_MEMORY_UI_HIDDEN && appInForeground) {
            appInForeground = false;
            lifecycleDelegate.onAppBackgrounded();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
