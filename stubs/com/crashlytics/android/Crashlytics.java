/*
 * Stand-in for Crashlytics, the crash reporting service, which is not to be had: each logged
 * exception is written to the log.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Logged exception", throwable);
    }
}
