package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Stand-in for the mobile ads SDK's banner view (the ad service can't be had here): the ad it
 * serves is a blank grey box of the ad size. A blank ad has nothing to refresh, so pause, resume
 * and destroy have nothing to do.
 */
public class AdView extends View {
    private String mAdUnitId;
    private AdListener mAdListener;

    public AdView(final Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdUnitId(final String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdSize(final AdSize adSize) {
        setMinimumWidth(adSize.getWidthInPixels(getContext()));
        setMinimumHeight(adSize.getHeightInPixels(getContext()));
    }

    public void setAdListener(final AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(final AdRequest adRequest) {
        adRequest.load(mAdUnitId, error -> {
            if (mAdListener == null) {
                return;
            }
            if (error != null) {
                mAdListener.onAdFailedToLoad(error);
            } else {
                mAdListener.onAdLoaded();
            }
        });
    }

    /**
     * Empty here, as are resume and destroy; the SDK pauses the ad's work.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
