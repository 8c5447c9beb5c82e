package com.google.android.gms.ads;

import android.content.Context;
import android.util.TypedValue;

/**
 * Stand-in for the mobile ads SDK's ad size: a size in dp, given in pixels for a context's
 * display density.
 */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int mWidth;
    private final int mHeight;

    public AdSize(final int width, final int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidthInPixels(final Context context) {
        return toPixels(context, mWidth);
    }

    public int getHeightInPixels(final Context context) {
        return toPixels(context, mHeight);
    }

    private static int toPixels(final Context context, final int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
