// Stand-in for Crashlytics (Fabric), which no registry serves: the app only reports exceptions,
// so they go to the log. Only the member the app calls.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
