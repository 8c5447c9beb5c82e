package com.android.billingclient.api;

/**
 * Stand-in for the Play billing library's ConsumeResponseListener
 * (the billing service can't be had here).
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
