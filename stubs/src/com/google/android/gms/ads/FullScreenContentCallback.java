package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' full-screen content callback: the stand-in RewardedAd reports
 * that it showed its content and, after the reward, that the content was dismissed.
 */
public abstract class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
