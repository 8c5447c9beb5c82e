/*
 * Copies a Play Billing Purchase into read-only fields when constructed: one product identifier,
 * the state, the token and the acknowledgement flag; the getters then return those stored values.
 */
package jp.galvoza.os.iab;

import com.android.billingclient.api.Purchase;

public class Payment {

    private final String mProductIdentifier;
    private final int mPurchaseState;
    private final String mPurchaseToken;
    private final Boolean mAcknowledged;

    /**
     * Package-private, so only code in this package can create a Payment.
     */
    Payment(Purchase purchase) {
        // Only the first SKU is kept; any further SKUs on the purchase are not recorded.
        mProductIdentifier = purchase.getSkus().get(0);
        mPurchaseState = purchase.getPurchaseState();
        mPurchaseToken = purchase.getPurchaseToken();
        mAcknowledged = purchase.isAcknowledged();
    }

    public String getProductIdentifier() {
        return mProductIdentifier;
    }
    public int getPurchaseState() {
        return mPurchaseState;
    }
    public String getPurchaseToken() {
        return mPurchaseToken;
    }
    public Boolean isAcknowledged() {
        return mAcknowledged;
    }
}
