package com.android.billingclient.api;

/**
 * Stand-in for the Play billing library's pending purchase settings; the stand-in has no pending
 * purchases.
 */
public class PendingPurchasesParams {
    private PendingPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Enables nothing here, unlike the library.
         */
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
