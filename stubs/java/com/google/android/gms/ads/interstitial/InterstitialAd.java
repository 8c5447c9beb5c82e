package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * Stand-in for the mobile ads SDK's interstitial ad (the ad service can't be had here): a blank ad
 * that, when shown, reports shown, then dismissed, posted to the main looper.
 */
public class InterstitialAd {
    private FullScreenContentCallback mCallback;

    private InterstitialAd() {
    }

    public static void load(final Context context, final String adUnitId, final AdRequest adRequest,
                            final InterstitialAdLoadCallback callback) {
        adRequest.load(adUnitId, error -> {
            if (error != null) {
                callback.onAdFailedToLoad(error);
            } else {
                callback.onAdLoaded(new InterstitialAd());
            }
        });
    }

    public void setFullScreenContentCallback(final FullScreenContentCallback callback) {
        mCallback = callback;
    }

    public void show(final Activity activity) {
        final FullScreenContentCallback callback = mCallback;
        // Dismissed at once, nothing shown; the SDK waits for the user.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
