package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play billing library's PurchasesUpdatedListener
 * (the billing service can't be had here).
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
