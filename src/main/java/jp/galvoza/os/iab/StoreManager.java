/*
 * Wraps the Play Billing client for one-time (INAPP) products and reports every outcome through a
 * single Listener. The host calls onResume to start a background handler thread and connect. It
 * then calls fetchProducts to fill the product list and the details cache that purchase needs.
 * Purchase results arrive through onPurchasesUpdated and handlePurchase, restore reads owned
 * items, and consume drops an item locally before asking the store to consume it. Failed
 * acknowledges and consumes are retried on the background handler, which also delivers the delayed
 * failure callbacks, so those callbacks are only posted while the thread exists between onResume
 * and onPause.
 */
package jp.galvoza.os.iab;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.SimpleArrayMap;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StoreManager implements PurchasesUpdatedListener {

    /**
     * Each responseCode is a BillingClient.BillingResponseCode value. An empty productIdentifier
     * in onStorePurchase is passed when no single purchased product applies, such as on errors,
     * pending purchases or a first failed acknowledge.
     */
    public interface Listener {
        void onServiceConnected(boolean canMakePayments);
        void onServiceDisconnected();
        void onStoreFetchProductsRequest(int responseCode);
        void onStorePurchase(String productIdentifier, int responseCode);
        void onStoreRestore(int responseCode);
        void onStoreConsume(String productIdentifier, int responseCode);
    }
    private static final String TAG = "StoreManager";

    /**
     * A failed acknowledge is retried first after 30 s; every later retry waits the 180 s interval
     * below.
     */
    private static final long ACKNOWLEDGE_PURCHASE_RETRY_MILLIS = 30 * 1000L; // 30sec
    private static final long ACKNOWLEDGE_PURCHASE_RETRY_INTERVAL_MILLIS = 6 * ACKNOWLEDGE_PURCHASE_RETRY_MILLIS; // 30 * 6 = 180sec(3min)
    /**
     * Same schedule for consume: the first retry comes after 30 s, and each one after that waits
     * 180 s.
     */
    private static final long CONSUME_RETRY_MILLIS = 30 * 1000L; // 30sec
    private static final long CONSUME_RETRY_INTERVAL_MILLIS = 6 * CONSUME_RETRY_MILLIS; // 30 * 6 = 180sec(3min)

    private final BillingClient mBillingClient;
    /**
     * Set only by the connection callbacks in onResume; fetchProducts, restore and purchase check
     * it before calling the client.
     */
    private boolean mBillingConnected = false;
    private boolean mCanMakePayments = false;
    /**
     * Map from product id to details, filled by fetchProducts. It is null until a fetch answers
     * and is reset to null at the start of each fetch, so purchase reports DEVELOPER_ERROR in that
     * window.
     */
    private SimpleArrayMap<String, ProductDetails> mSkuDetailsCache;
    private final ArrayList<Product> mAvailableProducts = new ArrayList<>();
    private final ArrayList<Payment> mProductsPurchased = new ArrayList<>();
    /**
     * Restored purchases keyed by product id, guarded by mSync because billing callbacks and
     * consume both change it; a later purchase with the same id replaces the earlier one.
     */
    private final HashMap<String, Payment> mProductsRestored = new HashMap<>();
    private final Object mSync = new Object();
    private final WeakReference<Context> mContext;
    private Listener mListener;

    /**
     * Created in onResume and torn down in onPause; mBackgroundHandler is null outside that span.
     */
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    private String mPurchasedID;
    /**
     * Latest BillingResponseCode seen by any operation; each operation resets it to OK when it
     * starts.
     */
    private int mLastError;

    public StoreManager(Context context) {
        mContext = new WeakReference<>(context);

        // Allows pending one-time purchases, which handlePurchase later sees in the PENDING state.
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();


        mBillingClient = BillingClient.newBuilder(context)
            .setListener(this)                  // パーチェスの変更通知を受け取る
            .enablePendingPurchases(pendingPurchasesParams)     // 未取得の過去商品の受け取りを行う
            .build();

    }

    /**
     * Stops the handler thread; delayed callbacks and retries that are not yet due when it quits
     * are not run.
     */
    public void onPause() {
        stopBackgroundThread();
    }

    public void onResume() {
        // A new handler thread is started on every resume, so onResume and onPause need to be
        // paired. Connecting is skipped when already connected.
        startBackgroundThread();

        // 接続
        if (!mBillingConnected) {

            // 接続
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

                    // Only a successful setup notifies the listener; a failed setup just clears
                    // the flags, leaving the next onResume to try again.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        mBillingConnected = true;
                        mCanMakePayments = true;
                        if (mListener != null) {
                            mListener.onServiceConnected(mCanMakePayments);
                        }
                    } else {
                        mBillingConnected = false;
                        mCanMakePayments = false;
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Both flags drop, so later calls take the SERVICE_DISCONNECTED path until a
                    // resume reconnects.
                    mBillingConnected = false;
                    mCanMakePayments = false;
                    if (mListener != null) {
                        mListener.onServiceDisconnected();
                    }
                }
            });
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public boolean canMakePayments() {
        return mCanMakePayments;
    }

    /**
     * Returns the live list, which fetchProducts clears and refills.
     */
    public ArrayList<Product> getAvailableProducts() {
        return mAvailableProducts;
    }

    /**
     * Live list; consume removes entries from it by product id.
     */
    public ArrayList<Payment> getProductsPurchased() {
        return mProductsPurchased;
    }

    public HashMap<String, Payment> getProductsRestored() { return mProductsRestored; }

    public void fetchProducts(String[] productIds) {

        // Every id is queried as an INAPP product, matching the one-time offer price that Product
        // reads.
        final ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>(productIds.length);
        for (String productId : productIds) {
            productList.add(QueryProductDetailsParams.Product
                .newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());
        }

        QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
        params.setProductList(productList);

        mLastError = BillingClient.BillingResponseCode.OK;

        // Old results are dropped before the query, so purchase cannot use details from an earlier
        // fetch while this one is in flight.
        mAvailableProducts.clear();
        mSkuDetailsCache = null;

        // 接続できない場合であっても、コールバックを呼んで終わらせる。
        //
        if (!mBillingConnected) {
            mLastError = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
            final Listener listener = mListener;
            if (listener != null && mBackgroundHandler != null) {
                // The failure callback is posted with a 250 ms delay on the background thread, so
                // it arrives asynchronously like a real query result. Without a running handler,
                // no callback is sent.
                mBackgroundHandler.postDelayed(() -> listener.onStoreFetchProductsRequest(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED), 250L);
            }
            return;
        }

        mBillingClient.queryProductDetailsAsync(params.build(), new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {

                mLastError = billingResult.getResponseCode();
                // The cache is rebuilt from the returned list, in the client's order; ids the
                // client returns no details for get no Product. The listener gets the response
                // code even when it is not OK.
                mSkuDetailsCache = new SimpleArrayMap<>();
                List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                for (ProductDetails productDetails : productDetailsList) {
                    Product product = new Product(productDetails);
                    mAvailableProducts.add(product);
                    mSkuDetailsCache.put(productDetails.getProductId(), productDetails);
                }

                if (mListener != null) {
                    mListener.onStoreFetchProductsRequest(billingResult.getResponseCode());     // uses as callback
                }

            }
        });
    }

    public void restore() {
        mLastError = BillingClient.BillingResponseCode.OK;

        // 接続できない場合であっても、コールバックを呼んで終わらせる。
        //
        if (!mBillingConnected) {
            mLastError = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
            final Listener listener = mListener;
            if (listener != null && mBackgroundHandler != null) {
                mBackgroundHandler.postDelayed(() -> listener.onStoreRestore(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED), 250L);
            }
            return;
        }

        // Queries owned INAPP purchases. The listener can get onStoreRestore once for the query
        // and again for each acknowledge that later succeeds.
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                mLastError = billingResult.getResponseCode();
                for (Purchase purchase : list) {
                    // Pending or unspecified purchases are left out of the restored map.
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        // 未購入アイテムの場合、後処理なし
                        continue;
                    }

                    if (!purchase.isAcknowledged()) {
                        // 以前に購入したことがある未処理アイテムの場合、購入処理
                        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

                        // Unacknowledged purchases are added to the map only after the acknowledge
                        // succeeds, so they are missing when the query's onStoreRestore fires.
                        acknowledgePurchaseRestore(purchase, acknowledgePurchaseParams, 0);
                        continue;
                    }

                    // 以前に購入したことがある未処理アイテムの場合、後処理が未完のため復元に追加
                    synchronized (mSync) {
                        Payment payment = new Payment(purchase);
                        // Keyed by product id, so two purchases of one product keep only the last.
                        mProductsRestored.put(payment.getProductIdentifier(), payment);
                    }
                }

                if (mListener != null) {
                    mListener.onStoreRestore(billingResult.getResponseCode());     // uses as callback
                }

            }
        });
    }

    public void purchase(Activity activity, final Product p) {
        mLastError = BillingClient.BillingResponseCode.OK;
        // Details must come from the last fetchProducts; a Product whose id is not cached cannot
        // start the flow.
        final ProductDetails details = mSkuDetailsCache != null ? mSkuDetailsCache.get(p.getProductIdentifier()) : null;

        // 接続できない場合であっても、コールバックを呼んで終わらせる。
        //
        if (mBillingConnected && details != null) {
            BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details)
                .build();
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>(1);
            productDetailsParamsList.add(productDetailsParams);
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
            // On OK the purchase result is not known yet. It arrives later through
            // onPurchasesUpdated, so no callback is posted here.
            BillingResult billingResult = mBillingClient.launchBillingFlow(activity, billingFlowParams);
            mLastError = billingResult.getResponseCode();
            if (mLastError == BillingClient.BillingResponseCode.OK) {
                return;
            }
        } else {
            // A missing details entry reports DEVELOPER_ERROR even when also disconnected. For
            // example, before any fetch details is null, so the code is DEVELOPER_ERROR.
            mLastError = details == null ? BillingClient.BillingResponseCode.DEVELOPER_ERROR : BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
        }

        final Listener listener = mListener;
        if (listener != null && mBackgroundHandler != null) {
            final int code = mLastError;
            // Failures are reported with an empty product id after 250 ms on the background
            // thread.
            mBackgroundHandler.postDelayed(() -> listener.onStorePurchase("", code), 250L);
        }
    }

    /**
     * Removes every local copy of the product before the store confirms, then starts
     * consumePurchase with retry count 0.
     */
    public void consume(Payment payment) {

        // callback 時に、呼び出し元のリストに再度同商品があるか判断するため、
        // productIdentifier を先に保存
        //
        String productIdentifier = payment.getProductIdentifier();

        // Consume として処理するので、すぐにローカルとサーバーのアイテム情報を消す
        // ローカル
        if (!mProductsPurchased.isEmpty()) {
            // Builds a new list instead of removing while iterating. All entries with this id are
            // dropped, so two Payments for one product both disappear.
            ArrayList<Payment> list = new ArrayList<>();
            for (Payment p : mProductsPurchased) {
                if (!p.getProductIdentifier().equals(productIdentifier)) {
                    list.add(p);
                }
            }
            mProductsPurchased.clear();
            mProductsPurchased.addAll(list);
        }

        // サーバー
        synchronized (mSync) {
            // The restored map is cleared of this id under the same lock the billing callbacks
            // use.
            mProductsRestored.remove(productIdentifier);
        }

        // コール
        final ConsumeParams consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(payment.getPurchaseToken())
            .build();
        consumePurchase(payment.getProductIdentifier(), consumeParams, 0);
    }

    private void consumePurchase(final String productIdentifier, final ConsumeParams consumeParams, final int retryCount) {
        mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String outToken) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    // retryCount 0 waits 30 s and later counts wait 180 s. Attempts therefore run
                    // at 0 s, 30 s, 210 s, 390 s and so on, until the store returns OK.
                    long interval = (retryCount <= 0) ? CONSUME_RETRY_MILLIS : CONSUME_RETRY_INTERVAL_MILLIS;
                    mBackgroundHandler.postDelayed(() -> consumePurchase(productIdentifier, consumeParams, retryCount + 1), interval);
                }
                // The listener hears every attempt, failures included, so one consume can produce
                // several onStoreConsume calls.
                if (mListener != null) {
                    mListener.onStoreConsume(productIdentifier, billingResult.getResponseCode());     // uses as callback
                }
            }
        });
    }

    /**
     * Used by restore. On success it adds the purchase to the restored map and sends
     * onStoreRestore with OK. On failure it retries on the same 30 s then 180 s schedule, with no
     * cap on attempts.
     */
    private void acknowledgePurchaseRestore(final Purchase purchase, final AcknowledgePurchaseParams acknowledgePurchaseParams, final int retryCount) {
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    synchronized (mSync) {
                        Payment payment = new Payment(purchase);
                        mProductsRestored.put(payment.getProductIdentifier(), payment);
                    }

                    if (mListener != null) {
                        mListener.onStoreRestore(BillingClient.BillingResponseCode.OK);     // uses as callback
                    }
                } else {
                    // リトライ・テスト
                    long interval = (retryCount <= 0) ? ACKNOWLEDGE_PURCHASE_RETRY_MILLIS : ACKNOWLEDGE_PURCHASE_RETRY_INTERVAL_MILLIS;
                    mBackgroundHandler.postDelayed(() -> acknowledgePurchaseRestore(purchase, acknowledgePurchaseParams, retryCount + 1), interval);
                }
            }
        });
    }

    /**
     * Used for new purchases. On success it records the Payment in the purchased list and in
     * mPurchasedID before notifying.
     */
    private void acknowledgePurchasePayment(final Purchase purchase, final AcknowledgePurchaseParams acknowledgePurchaseParams, final int retryCount) {
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    Payment payment = new Payment(purchase);
                    mProductsPurchased.add(payment);
                    mPurchasedID = payment.getProductIdentifier();

                    if (mListener != null) {
                        mListener.onStorePurchase(mPurchasedID, BillingClient.BillingResponseCode.OK);     // uses as callback
                    }
                } else {
                    // リトライ・テスト
                    long interval = (retryCount <= 0) ? ACKNOWLEDGE_PURCHASE_RETRY_MILLIS : ACKNOWLEDGE_PURCHASE_RETRY_INTERVAL_MILLIS;
                    mBackgroundHandler.postDelayed(() -> acknowledgePurchasePayment(purchase, acknowledgePurchaseParams, retryCount + 1), interval);
                    // Only the first failure notifies, with an empty id and OK, so the caller's
                    // purchase flow ends while retries continue. A later success sends
                    // onStorePurchase again with the real id.
                    if (retryCount <= 0) { // 最初だけコールする
                        if (mListener != null) {
                            mListener.onStorePurchase("", BillingClient.BillingResponseCode.OK); // エラーにならないのでOK
                        }
                    }
                }
            }
        });
    }

    /**
     * Routes one purchase by state. An unacknowledged PURCHASED goes to
     * acknowledgePurchasePayment, and an acknowledged one is recorded at once. PENDING reports an
     * empty id with OK, and any other state reports ITEM_UNAVAILABLE.
     */
    private void handlePurchase(final Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                // 以前に購入したことがある未処理アイテムの場合、購入処理
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

                acknowledgePurchasePayment(purchase, acknowledgePurchaseParams, 0);

            } else {

                // 未処理アイテムの場合、後処理が未完のため、購入に追加
                Payment payment = new Payment(purchase);
                mProductsPurchased.add(payment);
                mPurchasedID = payment.getProductIdentifier();

                if (mListener != null) {
                    mListener.onStorePurchase(mPurchasedID, BillingClient.BillingResponseCode.OK);
                }
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            if (mListener != null) {
                mListener.onStorePurchase("", BillingClient.BillingResponseCode.OK);     // 正しい？
            }
        } else {
            //Purchase.PurchaseState.UNSPECIFIED_STATE
            if (mListener != null) {
                mListener.onStorePurchase("", BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
            }
        }
    }

    /**
     * Called by the billing client after launchBillingFlow. A list of several purchases gives one
     * handlePurchase, and so one listener call, per purchase. A non-OK code, such as a user
     * cancel, gives a single onStorePurchase with an empty id.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        mLastError = billingResult.getResponseCode();

        if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) && (list != null)) {
            for (Purchase purchase : list) {
                handlePurchase(purchase);
            }
        } else {
            if (mListener != null) {
                mListener.onStorePurchase("", billingResult.getResponseCode());             // エラー処理
            }
        }
    }

    private void startBackgroundThread() {
        // Background-priority thread whose looper runs the delayed failure callbacks and the
        // retries.
        mBackgroundThread = new HandlerThread("StoreManagerBackground", Process.THREAD_PRIORITY_BACKGROUND);
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        // Covers onPause before any onResume, or a second onPause.
        if (mBackgroundThread == null) {
            return;
        }
        // quitSafely lets messages already due run, then join waits for the thread to end. The
        // fields are cleared only if the join completes, so an interrupt leaves them set.
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
