// Stand-in for the Crashlytics crash-reporting kit, which no registry serves:
// what the app reports goes to the device log instead of a crash-reporting service.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void setUserName(String name) {
        Log.i(TAG, "user name: " + name);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user identifier: " + identifier);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    /**
     * The real kit queues this as a non-fatal crash report; here nothing is queued.
     */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "exception", throwable);
    }
}
