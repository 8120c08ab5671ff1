/*
 * Static wrappers over one private SharedPreferences file named LowLightVision, giving typed get
 * and put calls by key. Every method looks the file up again from the passed context instead of
 * holding a reference to it. Getters return the given default when the key is absent.
 */
package com.velbelix.lowlightvision.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    public static String getString(Context context, String key, String defValue) {
        // SharedPreferences getters throw ClassCastException if the key holds a value of another
        // type, so each key must be written and read with the same type.
        SharedPreferences settings = context.getSharedPreferences("LowLightVision", Activity.MODE_PRIVATE);
        return settings.getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences("LowLightVision", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // A null value is not written, so the key keeps its previous value, or stays absent,
        // instead of being removed; apply still runs on the empty edit.
        if (value != null) editor.putString(key, value);
        // apply updates the in-memory copy at once and writes to disk in the background, so a read
        // right after this call already sees the new value.
        editor.apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        SharedPreferences settings = context.getSharedPreferences("LowLightVision", Activity.MODE_PRIVATE);
        return settings.getBoolean(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        SharedPreferences settings = context.getSharedPreferences("LowLightVision", Activity.MODE_PRIVATE);
        return settings.getInt(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences settings = context.getSharedPreferences("LowLightVision", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        SharedPreferences settings = context.getSharedPreferences("LowLightVision", Activity.MODE_PRIVATE);
        return settings.getLong(key, defValue);
    }

    public static float getFloat(Context context, String key, float defValue) {
        SharedPreferences settings = context.getSharedPreferences("LowLightVision", Activity.MODE_PRIVATE);
        return settings.getFloat(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences settings = context.getSharedPreferences("LowLightVision", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences settings = context.getSharedPreferences("LowLightVision", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putFloat(Context context, String key, float value) {
        SharedPreferences settings = context.getSharedPreferences("LowLightVision", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(key, value);
        editor.apply();
    }
}
