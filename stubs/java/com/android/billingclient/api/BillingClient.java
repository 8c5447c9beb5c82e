package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play billing library's client (the Play Store's billing service can't be had
 * here). It talks to a store that sells nothing and that the user owns nothing of, unless a test's
 * own calls add products or owned purchases. It connects, answers product and purchase queries
 * from what the store holds, acknowledges and consumes owned purchases (ITEM_NOT_OWNED otherwise),
 * and answers every purchase flow unpaid (USER_CANCELED) unless a test's own payNextPurchase call
 * lets the next one be paid. Every answer is posted to the main looper, as the library does.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    private static final Map<String, ProductDetails> sProducts = new LinkedHashMap<>();
    private static final List<Purchase> sOwned = new ArrayList<>();
    private static boolean sPayNextPurchase = false;
    private static int sTokenCount = 0;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mPurchasesUpdatedListener;

    private BillingClient(final PurchasesUpdatedListener purchasesUpdatedListener) {
        mPurchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** Test hook: the store now sells this one-time product. */
    public static synchronized void addProduct(final String productId, final String formattedPrice, final String title, final String description) {
        sProducts.put(productId, new ProductDetails(productId, formattedPrice, title, description));
    }

    /** Test hook: the user now owns this product. */
    public static synchronized void addPurchase(final String productId, final boolean acknowledged) {
        sOwned.add(new Purchase(productId, productId + "." + (++sTokenCount), acknowledged));
    }

    /** Test hook: the next purchase flow is paid. */
    public static synchronized void payNextPurchase() {
        sPayNextPurchase = true;
    }

    /** Test hook: the store sells nothing and the user owns nothing again. */
    public static synchronized void resetStore() {
        sProducts.clear();
        sOwned.clear();
        sPayNextPurchase = false;
    }

    public static Builder newBuilder(final Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(final PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * The argument is ignored and build() never requires it, unlike the library, whose build()
         * throws unless pending purchases are enabled.
         */
        public Builder enablePendingPurchases(final PendingPurchasesParams pendingPurchasesParams) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Always OK, and onBillingServiceDisconnected is never called, so a test can't see the
        // connection drop.
        mMainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void queryProductDetailsAsync(final QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (final QueryProductDetailsParams.Product product : params.mProductList) {
                final ProductDetails details = sProducts.get(product.mProductId);
                if (details != null) {
                    found.add(details);
                }
            }
        }
        mMainHandler.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), new QueryProductDetailsResult(found)));
    }

    public void queryPurchasesAsync(final QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> owned = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (final Purchase purchase : sOwned) {
                owned.add(snapshot(purchase));
            }
        }
        mMainHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), owned));
    }

    /** The flow starts; its outcome reaches the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(final Activity activity, final BillingFlowParams params) {
        final String productId = params.mProductDetailsParamsList.get(0).mProductDetails.getProductId();
        final Purchase paid;
        synchronized (BillingClient.class) {
            paid = sPayNextPurchase ? new Purchase(productId, productId + "." + (++sTokenCount), false) : null;
            sPayNextPurchase = false;
            if (paid != null) {
                sOwned.add(paid);
            }
        }
        final List<Purchase> purchases = paid != null ? Collections.singletonList(snapshot(paid)) : null;
        mMainHandler.post(() -> mPurchasesUpdatedListener.onPurchasesUpdated(
                new BillingResult(paid != null ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED), purchases));
        // The activity is ignored and no purchase screen is shown.
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final Purchase owned;
        synchronized (BillingClient.class) {
            owned = findOwned(params.mPurchaseToken);
            if (owned != null) {
                owned.mAcknowledged = true;
            }
        }
        mMainHandler.post(() -> listener.onAcknowledgePurchaseResponse(
                new BillingResult(owned != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED)));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final boolean consumed;
        synchronized (BillingClient.class) {
            consumed = sOwned.remove(findOwned(params.mPurchaseToken));
        }
        mMainHandler.post(() -> listener.onConsumeResponse(
                new BillingResult(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.mPurchaseToken));
    }

    /** A copy, so that a purchase handed out keeps the state it had then. */
    private static Purchase snapshot(final Purchase purchase) {
        return new Purchase(purchase.getSkus().get(0), purchase.getPurchaseToken(), purchase.isAcknowledged());
    }

    private static synchronized Purchase findOwned(final String purchaseToken) {
        for (final Purchase purchase : sOwned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }
}
