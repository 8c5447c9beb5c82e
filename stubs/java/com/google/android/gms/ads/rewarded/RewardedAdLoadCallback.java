package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

/**
 * Stand-in for the mobile ads SDK's rewarded ad load callback.
 */
public abstract class RewardedAdLoadCallback {
    public void onAdLoaded(final RewardedAd rewardedAd) {
    }

    public void onAdFailedToLoad(final LoadAdError loadAdError) {
    }
}
