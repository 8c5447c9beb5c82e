package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play billing library's product query: the ids asked for. The stand-in sells
 * one-time products only, so the type is not kept.
 */
public class QueryProductDetailsParams {
    final List<Product> mProductList;

    private QueryProductDetailsParams(final List<Product> productList) {
        mProductList = productList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<Product> mProductList;

        public Builder setProductList(final List<Product> productList) {
            mProductList = productList;
            return this;
        }

        /**
         * This stub accepts a null or empty product list; the library's build throws when the list
         * is empty.
         */
        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(mProductList);
        }
    }

    public static class Product {
        final String mProductId;

        private Product(final String productId) {
            mProductId = productId;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String mProductId;

            public Builder setProductId(final String productId) {
                mProductId = productId;
                return this;
            }

            public Builder setProductType(final String productType) {
                return this;
            }

            public Product build() {
                return new Product(mProductId);
            }
        }
    }
}
