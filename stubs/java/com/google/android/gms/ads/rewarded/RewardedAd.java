package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/**
 * Stand-in for the mobile ads SDK's rewarded ad (the ad service can't be had here): a blank ad that,
 * when shown, reports shown, one reward of REWARD_AMOUNT, then dismissed, posted to the main looper.
 */
public class RewardedAd {
    public static final int REWARD_AMOUNT = 1;

    private FullScreenContentCallback mCallback;

    private RewardedAd() {
    }

    public static void load(final Context context, final String adUnitId, final AdRequest adRequest,
                            final RewardedAdLoadCallback callback) {
        adRequest.load(adUnitId, error -> {
            if (error != null) {
                callback.onAdFailedToLoad(error);
            } else {
                callback.onAdLoaded(new RewardedAd());
            }
        });
    }

    public void setFullScreenContentCallback(final FullScreenContentCallback callback) {
        mCallback = callback;
    }

    public void show(final Activity activity, final OnUserEarnedRewardListener listener) {
        final FullScreenContentCallback callback = mCallback;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
            }
            // The reward comes unconditionally; the SDK grants it only once the user has watched
            // enough.
            listener.onUserEarnedReward(new RewardItem(REWARD_AMOUNT));
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
