/*
 * Drives StoreManager against the billing stub and checks, in order, the answers its listener
 * gets. setUp clears the stub's store, records every fetch, purchase, restore and consume callback
 * as a string such as "consume gem 8", and starts the connection. Nothing is delivered until a
 * test runs a looper: idleMain runs the tasks posted to the main looper, where the stub posts
 * every billing answer, and idleBackground moves StoreManager's own background looper forward.
 * Each test thus chooses whether the store is connected by idling the main looper before its
 * requests.
 */
package jp.galvoza.os.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.os.HandlerThread;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreManagerTest {
    /**
     * Synchronized because callbacks can be added from StoreManager's background thread: the first
     * test's answers arrive while only that looper runs.
     */
    private final List<String> answers = Collections.synchronizedList(new ArrayList<>());
    private StoreManager store;

    @Before
    public void setUp() {
        BillingClient.resetStore();
        store = new StoreManager(RuntimeEnvironment.getApplication());
        store.setListener(new StoreManager.Listener() {
            public void onServiceConnected(final boolean canMakePayments) {
            }

            public void onServiceDisconnected() {
            }

            public void onStoreFetchProductsRequest(final int responseCode) {
                answers.add("fetch " + responseCode);
            }

            public void onStorePurchase(final String productIdentifier, final int responseCode) {
                answers.add("purchase " + productIdentifier + " " + responseCode);
            }

            public void onStoreRestore(final int responseCode) {
                answers.add("restore " + responseCode);
            }

            public void onStoreConsume(final String productIdentifier, final int responseCode) {
                answers.add("consume " + productIdentifier + " " + responseCode);
            }
        });
        // The connection's answer waits on the main looper until a test idles it.
        store.onResume();
    }

    private void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads StoreManager's private background thread by reflection and moves its looper's clock
     * forward by millis, running the tasks that fall due in that time.
     */
    private void idleBackground(final long millis) {
        final HandlerThread thread = getField(store, "mBackgroundThread");
        shadowOf(thread.getLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void requestsWhileDisconnectedAnswerServiceDisconnected() {
        // The main looper is never idled here, so the connection's answer is still pending and
        // both requests fail with -1, SERVICE_DISCONNECTED in the stub, in the order they were
        // made.
        store.fetchProducts(new String[] { "gem" });
        store.restore();
        idleBackground(250);
        assertEquals(Arrays.asList("fetch -1", "restore -1"), answers);
    }

    @Test
    public void purchaseOfAProductMissingFromTheLastFetchIsADeveloperError() {
        BillingClient.addProduct("gem", "$0.99", "Gems", "A bag of gems");
        idleMain();
        store.fetchProducts(new String[] { "gem" });
        idleMain();
        final Product gem = store.getAvailableProducts().get(0);
        // This fetch finds nothing, so gem is no longer among the products last fetched.
        store.fetchProducts(new String[] { "other" });
        idleMain();
        store.purchase(null, gem);
        idleBackground(250);
        // 5 is DEVELOPER_ERROR in the stub's codes.
        assertEquals("purchase  5", answers.get(answers.size() - 1));
    }

    @Test
    public void failedConsumeIsRetried() {
        BillingClient.addPurchase("gem", true);
        idleMain();
        store.restore();
        idleMain();
        final Payment payment = store.getProductsRestored().get("gem");
        // The store no longer owns it, so consuming fails.
        BillingClient.resetStore();
        store.consume(payment);
        idleMain();
        // The failed consume still removes gem from the restored products.
        assertTrue(store.getProductsRestored().isEmpty());
        assertEquals("consume gem 8", answers.get(answers.size() - 1));
        // Thirty seconds of background time lets the retry run; idling the main looper then
        // delivers its answer, a second 8 (ITEM_NOT_OWNED).
        idleBackground(30 * 1000L);
        idleMain();
        assertEquals(Arrays.asList("consume gem 8", "consume gem 8"), answers.subList(answers.size() - 2, answers.size()));
    }
}
