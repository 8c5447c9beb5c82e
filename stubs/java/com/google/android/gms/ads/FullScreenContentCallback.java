package com.google.android.gms.ads;

/**
 * Stand-in for the mobile ads SDK's full-screen ad callback; every event does nothing unless
 * overridden.
 */
public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(final AdError adError) {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
