package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' load error. The stand-in ads always load, so none is made; it is
 * the type of RewardedAdLoadCallback.onAdFailedToLoad.
 */
public class LoadAdError {

    private LoadAdError() {
    }
}
