/*
 * Stand-in for Google Mobile Ads' AdListener: the callbacks the app overrides. Nothing calls them,
 * since no ad ever fills (see InterstitialAd).
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
