package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.galvoza.greenplanet2.MainActivity;
import jp.galvoza.os.iab.Product;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the game engine (the game's native library, which no machine here has): each
 * native method of MainActivity records and prints the call with the values the game receives.
 * The records are kept per activity; tests read those of the latest one.
 */
@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowNativeActivity {
    private final List<Object[]> mCalls = new ArrayList<>();

    /** The game's calls so far: those of the latest MainActivity. */
    private static List<Object[]> calls() {
        return latest().mCalls;
    }

    private static ShadowMainActivity latest() {
        return Shadow.extract(MainActivity.getInstance());
    }

    /** The values of the last call of this native method, or null if it was not called. */
    public static synchronized Object[] last(final String name) {
        final List<Object[]> calls = calls();
        for (int i = calls.size() - 1; i >= 0; --i) {
            if (calls.get(i)[0].equals(name)) {
                return Arrays.copyOfRange(calls.get(i), 1, calls.get(i).length);
            }
        }
        return null;
    }

    /** How many times this native method was called. */
    public static synchronized int count(final String name) {
        int count = 0;
        for (final Object[] call : calls()) {
            count += call[0].equals(name) ? 1 : 0;
        }
        return count;
    }

    private static synchronized void record(final ShadowMainActivity engine, final Object... call) {
        engine.mCalls.add(call);
        final StringBuilder line = new StringBuilder("engine: ").append(call[0]).append('(');
        for (int i = 1; i < call.length; ++i) {
            line.append(i > 1 ? ", " : "").append(describe(call[i]));
        }
        System.out.println(line.append(')'));
    }

    private static String describe(final Object value) {
        if (value instanceof Product[]) {
            final StringBuilder products = new StringBuilder("[");
            for (final Product product : (Product[]) value) {
                products.append(products.length() > 1 ? ", " : "").append(product.getProductIdentifier()).append(' ')
                        .append(product.getPrice()).append(" \"").append(product.getTitle()).append("\" \"")
                        .append(product.getDescription()).append('"');
            }
            return products.append(']').toString();
        }
        return value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value);
    }

    @Implementation
    protected void nativeAdClosed(final int adIndex) {
        record(this, "nativeAdClosed", adIndex);
    }

    @Implementation
    protected void nativeAdError(final int adIndex, final int errorCode) {
        record(this, "nativeAdError", adIndex, errorCode);
    }

    @Implementation
    protected void nativeAdLoaded(final int adIndex, final int x, final int y, final int width, final int height) {
        record(this, "nativeAdLoaded", adIndex, x, y, width, height);
    }

    @Implementation
    protected void nativeAdOpened(final int adIndex) {
        record(this, "nativeAdOpened", adIndex);
    }

    @Implementation
    protected void nativeAdRewarded(final int adIndex, final int rewardAmount) {
        record(this, "nativeAdRewarded", adIndex, rewardAmount);
    }

    @Implementation
    protected void nativeAdStatus(final int adIndex, final int status, final String message) {
        record(this, "nativeAdStatus", adIndex, status, message);
    }

    @Implementation
    protected void nativeAlertClosed(final int tag, final int buttonIndex) {
        record(this, "nativeAlertClosed", tag, buttonIndex);
    }

    @Implementation
    protected void nativeFetchProductsResponse(final Product[] products, final int code) {
        record(this, "nativeFetchProductsResponse", products, code);
    }

    @Implementation
    protected static void nativeFetchRemoteConfig(final int length, final String[] keys, final String[] data) {
        record(latest(), "nativeFetchRemoteConfig", length, keys, data);
    }

    @Implementation
    protected void nativeGameStart(final boolean canAdRequest) {
        record(this, "nativeGameStart", canAdRequest);
    }

    @Implementation
    protected void nativePreferredBannerAdFrame(final int x, final int y, final int width, final int height) {
        record(this, "nativePreferredBannerAdFrame", x, y, width, height);
    }

    @Implementation
    protected void nativePurchaseResponse(final String productIdentifier, final int code) {
        record(this, "nativePurchaseResponse", productIdentifier, code);
    }

    @Implementation
    protected void nativeRestorePurchasesResponse(final String[] productIds, final int code) {
        record(this, "nativeRestorePurchasesResponse", productIds, code);
    }

    @Implementation
    protected void nativeSafeAreaChanged(final int left, final int top, final int right, final int bottom) {
        record(this, "nativeSafeAreaChanged", left, top, right, bottom);
    }

    @Implementation
    protected void nativeSocialDialogClosed(final int requestCode, final boolean result, final String packageName) {
        record(this, "nativeSocialDialogClosed", requestCode, result, packageName);
    }

    @Implementation
    protected void nativeStoreServiceConnected() {
        record(this, "nativeStoreServiceConnected");
    }

    @Implementation
    protected void nativeStoreServiceDisconnected() {
        record(this, "nativeStoreServiceDisconnected");
    }

    @Implementation
    protected void nativeWebViewClosed() {
        record(this, "nativeWebViewClosed");
    }
}
