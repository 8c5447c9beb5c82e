package com.android.billingclient.api;

/**
 * Stand-in for the Play billing library's result: a response code.
 */
public class BillingResult {
    private final int mResponseCode;

    BillingResult(final int responseCode) {
        mResponseCode = responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
