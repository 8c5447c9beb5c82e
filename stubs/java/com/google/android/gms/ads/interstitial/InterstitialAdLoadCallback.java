package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

/**
 * Stand-in for the mobile ads SDK's interstitial ad load callback.
 */
public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(final InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(final LoadAdError loadAdError) {
    }
}
