package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play billing library's product query result: the products found.
 */
public class QueryProductDetailsResult {
    private final List<ProductDetails> mProductDetailsList;

    QueryProductDetailsResult(final List<ProductDetails> productDetailsList) {
        mProductDetailsList = productDetailsList;
    }

    public List<ProductDetails> getProductDetailsList() {
        return mProductDetailsList;
    }
}
