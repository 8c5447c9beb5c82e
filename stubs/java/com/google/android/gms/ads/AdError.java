package com.google.android.gms.ads;

/**
 * Stand-in for the mobile ads SDK's error (the ad service can't be had here): a code and a message.
 */
public class AdError {
    private final int mCode;
    private final String mMessage;

    public AdError(final int code, final String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
