package com.android.billingclient.api;

/**
 * Stand-in for the Play billing library's AcknowledgePurchaseResponseListener
 * (the billing service can't be had here).
 */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
