/*
 * Robolectric tests of the activity's store calls through StoreManager and BillingClient. Products
 * and purchases are set up on BillingClient before startGame so they exist when the store
 * connects. Answers reach the native side as nativeFetchProductsResponse, nativePurchaseResponse
 * and nativeRestorePurchasesResponse, each carrying a BillingResponseCode. A purchase can only be
 * made for a product that was fetched first.
 */
package jp.galvoza.greenplanet2;

import static engine.ShadowMainActivity.count;
import static engine.ShadowMainActivity.last;
import static jp.galvoza.greenplanet2.MainActivityTest.idle;
import static jp.galvoza.greenplanet2.MainActivityTest.startGame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient;

import java.util.Arrays;

import jp.galvoza.os.iab.Product;
import jp.galvoza.os.iab.StoreManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * The store is reset through static calls before each test, so products and purchases from
     * another test do not carry over.
     */
    @Before
    public void emptyStore() {
        BillingClient.resetStore();
    }

    @Test
    public void fetchSendsEachRequestedProductThatTheStoreSells() {
        BillingClient.addProduct("gem", "$0.99", "Gems", "A bag of gems");
        final MainActivity activity = startGame();
        // An identifier the store does not sell is left out of the answer rather than sent as an
        // error.
        activity.fetchProductsRequest(new String[] { "gem", "missing" });
        idle();
        final Object[] response = last("nativeFetchProductsResponse");
        final Product product = ((Product[]) response[0])[0];
        assertEquals(1, ((Product[]) response[0]).length);
        assertEquals(Arrays.asList("gem", "$0.99", "Gems", "A bag of gems"),
                Arrays.asList(product.getProductIdentifier(), product.getPrice(), product.getTitle(), product.getDescription()));
        assertEquals(BillingResponseCode.OK, response[1]);

        activity.fetchProductsRequest(new String[] { "missing" });
        idle();
        // When none of the identifiers match, the product array is null rather than empty, and the
        // code is still OK.
        assertArrayEquals(new Object[] { null, BillingResponseCode.OK }, last("nativeFetchProductsResponse"));
    }

    @Test
    public void purchaseIsUnpaidUnlessTheStoreLetsItBePaid() {
        BillingClient.addProduct("gem", "$0.99", "Gems", "A bag of gems");
        final MainActivity activity = startGame();
        activity.fetchProductsRequest(new String[] { "gem" });
        idle();
        activity.purchaseRequest("gem");
        idle();
        // Unless payment was allowed, a purchase answers USER_CANCELED with an empty identifier.
        assertArrayEquals(new Object[] { "", BillingResponseCode.USER_CANCELED }, last("nativePurchaseResponse"));

        // This allows payment for the next purchase only.
        BillingClient.payNextPurchase();
        activity.purchaseRequest("gem");
        idle();
        assertArrayEquals(new Object[] { "gem", BillingResponseCode.OK }, last("nativePurchaseResponse"));
        final StoreManager storeManager = getField(activity, "mStoreManager");
        // The paid purchase is recorded in the manager's purchased list.
        assertEquals("gem", storeManager.getProductsPurchased().get(0).getProductIdentifier());

        activity.purchaseRequest("not-fetched");
        idle();
        // A product that was never fetched gives DEVELOPER_ERROR.
        assertArrayEquals(new Object[] { "", BillingResponseCode.DEVELOPER_ERROR }, last("nativePurchaseResponse"));
    }

    @Test
    public void restoreAcknowledgesOwnedPurchasesAndConsumeRemovesThem() throws InterruptedException {
        BillingClient.addPurchase("coins", true);
        BillingClient.addPurchase("stage", false);
        final MainActivity activity = startGame();
        activity.restorePurchasesRequest();
        idle();
        // The acknowledged purchase answers at once; the other one once it is acknowledged.
        assertEquals(2, count("nativeRestorePurchasesResponse"));
        final String[] restored = (String[]) last("nativeRestorePurchasesResponse")[0];
        Arrays.sort(restored);
        assertArrayEquals(new String[] { "coins", "stage" }, restored);

        // Consumption finishes asynchronously, so the loop sleeps 10 ms and asks for a restore
        // again, up to 500 times (about 5 s), until the restored list comes back null.
        activity.consumePurchases(new String[] { "coins", "stage" });
        for (int i = 0; i < 500 && last("nativeRestorePurchasesResponse")[0] != null; ++i) {
            Thread.sleep(10);
            idle();
            activity.restorePurchasesRequest();
            idle();
        }
        assertArrayEquals(new Object[] { null, BillingResponseCode.OK }, last("nativeRestorePurchasesResponse"));
        final StoreManager storeManager = getField(activity, "mStoreManager");
        // After consumption the manager's restored list is empty too.
        assertTrue(storeManager.getProductsRestored().isEmpty());
    }
}
