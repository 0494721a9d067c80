package com.google.android.gms.ads.rewarded;

/**
 * Stand-in for Google Mobile Ads' reward item: the reward the stand-in RewardedAd grants. The app
 * reads nothing from it.
 */
public interface RewardItem {
}
