package com.google.android.gms.ads.reward;

/**
 * Stand-in for Google Mobile Ads' (old API) reward item: the reward the stand-in rewarded video
 * grants. The app reads nothing from it.
 */
public interface RewardItem {
}
