// Stand-in for Crashlytics (not served by any registry): only the members this app calls.
// Nothing is reported anywhere; messages and exceptions go to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {}

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception", throwable);
    }
}
