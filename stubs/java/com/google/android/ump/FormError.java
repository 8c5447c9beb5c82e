package com.google.android.ump;

/**
 * Stand-in for the consent SDK's error: a code and a message.
 */
public class FormError {
    private final int mErrorCode;
    private final String mMessage;

    public FormError(final int errorCode, final String message) {
        mErrorCode = errorCode;
        mMessage = message;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
