/*
 * Stand-in for Answers, the analytics service, which is not to be had: each custom event is
 * written to the log with its attributes. getInstance gives the kit that Fabric.with started.
 */
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
    public static Answers getInstance() {
        return Fabric.getKit(Answers.class);
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.toString());
    }
}
