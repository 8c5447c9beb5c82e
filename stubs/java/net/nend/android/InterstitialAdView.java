package net.nend.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the nend SDK's interstitial ad view (the ad service can't be had here): a plain
 * dark view. Closing it takes it out of its parent and tells its close listener.
 */
public class InterstitialAdView extends View {
    public interface OnCloseListener {
        void onClose();
    }

    private OnCloseListener mOnCloseListener;
    private int mOrientation;

    public InterstitialAdView(final Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setOnCloseListener(final OnCloseListener listener) {
        mOnCloseListener = listener;
    }

    public void setOrientation(final int orientation) {
        mOrientation = orientation;
    }

    public void close() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (mOnCloseListener != null) {
            mOnCloseListener.onClose();
        }
    }
}
