package com.nornelin.math.three.android.interfaces;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Registered by Globals to know which activity is in the foreground, so that a push message can
 * be shown on it.
 */
public class ActivityLifeCycleCallbackImpl implements Application.ActivityLifecycleCallbacks {

    private Activity currentActivity = null;

    /**
     * The resumed activity, or null when none is in the foreground.
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    /**
     * Only the same activity is cleared, so a late pause of an older activity does not hide the
     * one that has resumed since.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        if (currentActivity == activity) currentActivity = null;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity == activity) currentActivity = null;
    }
}
