package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.galvoza.greenplanet2.MainActivity;
import jp.galvoza.os.iab.Product;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the game engine (the game's native library, which no machine here has): each
 * native method of MainActivity records and prints the call with the values the game receives.
 */
@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowNativeActivity {
    private static final List<Object[]> sCalls = new ArrayList<>();

    /** The values of the last call of this native method, or null if it was not called. */
    public static synchronized Object[] last(final String name) {
        for (int i = sCalls.size() - 1; i >= 0; --i) {
            if (sCalls.get(i)[0].equals(name)) {
                return Arrays.copyOfRange(sCalls.get(i), 1, sCalls.get(i).length);
            }
        }
        return null;
    }

    /** How many times this native method was called. */
    public static synchronized int count(final String name) {
        int count = 0;
        for (final Object[] call : sCalls) {
            count += call[0].equals(name) ? 1 : 0;
        }
        return count;
    }

    @Resetter
    public static synchronized void reset() {
        sCalls.clear();
    }

    private static synchronized void record(final Object... call) {
        sCalls.add(call);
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
        record("nativeAdClosed", adIndex);
    }

    @Implementation
    protected void nativeAdError(final int adIndex, final int errorCode) {
        record("nativeAdError", adIndex, errorCode);
    }

    @Implementation
    protected void nativeAdLoaded(final int adIndex, final int x, final int y, final int width, final int height) {
        record("nativeAdLoaded", adIndex, x, y, width, height);
    }

    @Implementation
    protected void nativeAdOpened(final int adIndex) {
        record("nativeAdOpened", adIndex);
    }

    @Implementation
    protected void nativeAdRewarded(final int adIndex, final int rewardAmount) {
        record("nativeAdRewarded", adIndex, rewardAmount);
    }

    @Implementation
    protected void nativeAdStatus(final int adIndex, final int status, final String message) {
        record("nativeAdStatus", adIndex, status, message);
    }

    @Implementation
    protected void nativeAlertClosed(final int tag, final int buttonIndex) {
        record("nativeAlertClosed", tag, buttonIndex);
    }

    @Implementation
    protected void nativeFetchProductsResponse(final Product[] products, final int code) {
        record("nativeFetchProductsResponse", products, code);
    }

    @Implementation
    protected static void nativeFetchRemoteConfig(final int length, final String[] keys, final String[] data) {
        record("nativeFetchRemoteConfig", length, keys, data);
    }

    @Implementation
    protected void nativeGameStart(final boolean canAdRequest) {
        record("nativeGameStart", canAdRequest);
    }

    @Implementation
    protected void nativePreferredBannerAdFrame(final int x, final int y, final int width, final int height) {
        record("nativePreferredBannerAdFrame", x, y, width, height);
    }

    @Implementation
    protected void nativePurchaseResponse(final String productIdentifier, final int code) {
        record("nativePurchaseResponse", productIdentifier, code);
    }

    @Implementation
    protected void nativeRestorePurchasesResponse(final String[] productIds, final int code) {
        record("nativeRestorePurchasesResponse", productIds, code);
    }

    @Implementation
    protected void nativeSafeAreaChanged(final int left, final int top, final int right, final int bottom) {
        record("nativeSafeAreaChanged", left, top, right, bottom);
    }

    @Implementation
    protected void nativeSocialDialogClosed(final int requestCode, final boolean result, final String packageName) {
        record("nativeSocialDialogClosed", requestCode, result, packageName);
    }

    @Implementation
    protected void nativeStoreServiceConnected() {
        record("nativeStoreServiceConnected");
    }

    @Implementation
    protected void nativeStoreServiceDisconnected() {
        record("nativeStoreServiceDisconnected");
    }

    @Implementation
    protected void nativeWebViewClosed() {
        record("nativeWebViewClosed");
    }
}
