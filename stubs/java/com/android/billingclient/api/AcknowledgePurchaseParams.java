package com.android.billingclient.api;

/**
 * Stand-in for the Play billing library's acknowledgement request: a purchase token.
 */
public class AcknowledgePurchaseParams {
    final String mPurchaseToken;

    private AcknowledgePurchaseParams(final String purchaseToken) {
        mPurchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String mPurchaseToken;

        public Builder setPurchaseToken(final String purchaseToken) {
            mPurchaseToken = purchaseToken;
            return this;
        }

        /**
         * Accepts a missing token; the library's build throws for one.
         */
        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams(mPurchaseToken);
        }
    }
}
