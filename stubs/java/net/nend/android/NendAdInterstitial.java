package net.nend.android;

import android.content.Context;
import android.util.SparseArray;

/**
 * Stand-in for the nend SDK's interstitial entry point (the ad service can't be had here): loading
 * a spot makes a view for it, which getAdView hands out; a spot never loaded has none.
 */
public class NendAdInterstitial {
    private static final SparseArray<InterstitialAdView> sAdViews = new SparseArray<>();

    private NendAdInterstitial() {
    }

    public static synchronized void loadAd(final Context context, final String apiKey, final int spotId) {
        sAdViews.put(spotId, new InterstitialAdView(context));
    }

    static synchronized InterstitialAdView getAdView(final int spotId) {
        return sAdViews.get(spotId);
    }
}
