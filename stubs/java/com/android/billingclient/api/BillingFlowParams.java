package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play billing library's purchase flow request: the products to buy.
 */
public class BillingFlowParams {
    final List<ProductDetailsParams> mProductDetailsParamsList;

    private BillingFlowParams(final List<ProductDetailsParams> productDetailsParamsList) {
        mProductDetailsParamsList = productDetailsParamsList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<ProductDetailsParams> mProductDetailsParamsList;

        public Builder setProductDetailsParamsList(final List<ProductDetailsParams> productDetailsParamsList) {
            mProductDetailsParamsList = productDetailsParamsList;
            return this;
        }

        /**
         * Accepts a null or empty list; the library's build throws for either.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(mProductDetailsParamsList);
        }
    }

    public static class ProductDetailsParams {
        final ProductDetails mProductDetails;

        private ProductDetailsParams(final ProductDetails productDetails) {
            mProductDetails = productDetails;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private ProductDetails mProductDetails;

            public Builder setProductDetails(final ProductDetails productDetails) {
                mProductDetails = productDetails;
                return this;
            }

            /**
             * Accepts null ProductDetails, which the library's build rejects.
             */
            public ProductDetailsParams build() {
                return new ProductDetailsParams(mProductDetails);
            }
        }
    }
}
