package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for the crash reporting service (not served here): messages and exceptions go to the
 * device log.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Writes only to the device log and never to a crash report.
     */
    public void log(String message) {
        Log.i("Crashlytics", message);
    }

    public void recordException(Throwable throwable) {
        Log.e("Crashlytics", "Recorded exception", throwable);
    }
}
