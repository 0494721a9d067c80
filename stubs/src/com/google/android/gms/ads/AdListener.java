package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' interstitial listener: the events the stand-in InterstitialAd
 * reports (it loads at once and closes as soon as it is shown; it never fails).
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
