/*
 * Loads typefaces from assets/fonts once and reuses them by file name.
 */
package com.velbelix.lowlightvision.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

/**
 * Caches typefaces loaded from the assets "fonts" folder.
 */
public class FontCache {
    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    public static Typeface getTypeface(Context context, String fontName) {
        if (fontName == null || fontName.length() == 0) {
            return null;
        }
        // The check and the put happen under one lock, so concurrent callers load a font only
        // once. A failed load returns null without caching anything, so the next call tries again.
        // A null or empty name returns null at once.
        synchronized (cache) {
            if (!cache.containsKey(fontName)) {
                try {
                    Typeface t = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
                    cache.put(fontName, t);
                } catch (Exception ex) {
                    Log.e("Info", "Could not get typeface '" + fontName + "' because " + ex.getMessage());
                    return null;
                }
            }
            return cache.get(fontName);
        }
    }
}
