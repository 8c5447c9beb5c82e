package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/**
 * Stand-in for the mobile ads SDK's request (the ad service can't be had here). It decides how a
 * load ends: a unit id serves a blank ad, an empty one fails as an invalid request, and a test's
 * own failNextLoad call makes the next load fail with its code.
 */
public class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private static int sNextLoadErrorCode = -1;

    private AdRequest() {
    }

    /** Test hook: the next load of any ad fails with this code. */
    public static void failNextLoad(final int errorCode) {
        sNextLoadErrorCode = errorCode;
    }

    /**
     * Loads an ad of this unit id: posts to the main looper, as the SDK does, the error that the
     * load ends in, or null when a blank ad is served.
     */
    public void load(final String adUnitId, final Consumer<LoadAdError> result) {
        int code = sNextLoadErrorCode;
        sNextLoadErrorCode = -1;
        if (code < 0 && (adUnitId == null || adUnitId.isEmpty())) {
            code = ERROR_CODE_INVALID_REQUEST;
        }
        final LoadAdError error = code < 0 ? null : new LoadAdError(code, "No ad to show.");
        // Any non-empty id gets a blank ad, unlike the SDK, which fetches one.
        new Handler(Looper.getMainLooper()).post(() -> result.accept(error));
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
