package com.android.billingclient.api;

/**
 * Stand-in for the Play billing library's BillingClientStateListener
 * (the billing service can't be had here).
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
