package com.android.billingclient.api;

/**
 * Stand-in for the Play billing library's ProductDetailsResponseListener
 * (the billing service can't be had here).
 */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult);
}
