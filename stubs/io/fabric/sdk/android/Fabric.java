/*
 * Stand-in for Fabric, the crash reporting and analytics service, which is not to be had: with
 * keeps the kits it is given, so that each can be found again by its class, and writes their names
 * to the log.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Fabric {
    private static final Map<Class<? extends Kit>, Kit> kits = new HashMap<>();

    public static void with(Context context, Kit... kitsToStart) {
        for (Kit kit : kitsToStart) {
            kits.put(kit.getClass(), kit);
            Log.i("Fabric", "Started " + kit.getClass().getSimpleName());
        }
    }

    public static <T extends Kit> T getKit(Class<T> type) {
        return type.cast(kits.get(type));
    }
}
