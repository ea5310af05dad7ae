/*
 * Stand-in for AdMob's ad listener (the AdMob service is not served).
 */
package com.google.android.gms.ads;

/**
 * Play services' AdListener also has failure and opening callbacks; only these two exist here.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
