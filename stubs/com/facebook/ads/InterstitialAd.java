/*
 * Stand-in for the ad service's InterstitialAd, which is not to be had: no ad is fetched or drawn.
 * loadAd reports the ad loaded through the listener, and show reports it displayed.
 */
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        loaded = true;
        listener.onAdLoaded(this);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return false;
    }

    public boolean show() {
        listener.onInterstitialDisplayed(this);
        return true;
    }
}
