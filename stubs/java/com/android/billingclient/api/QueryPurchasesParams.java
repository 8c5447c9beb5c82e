package com.android.billingclient.api;

/**
 * Stand-in for the Play billing library's purchase query; the stand-in sells one-time products only.
 */
public class QueryPurchasesParams {
    private QueryPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Type ignored, unlike the library.
         */
        public Builder setProductType(final String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
