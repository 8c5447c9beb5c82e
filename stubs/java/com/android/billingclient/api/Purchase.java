package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Stand-in for the Play billing library's purchase: one owned product with its token and whether
 * it was acknowledged.
 */
public class Purchase {
    private final String mProductId;
    private final String mPurchaseToken;
    boolean mAcknowledged;

    Purchase(final String productId, final String purchaseToken, final boolean acknowledged) {
        mProductId = productId;
        mPurchaseToken = purchaseToken;
        mAcknowledged = acknowledged;
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(Collections.singletonList(mProductId));
    }

    /**
     * Always PURCHASED in this stub, so nothing is ever pending; the library reports the
     * purchase's actual state, which may be PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }
}
