/*
 * Robolectric tests of MainActivity startup, consent handling, safe area, ads and lifecycle, plus
 * static helpers that the other test classes share. The native side is read through
 * ShadowMainActivity.last and count. Consent failures from UserMessagingPlatform are set up before
 * the activity starts, because startup runs consent and then reports nativeGameStart with whether
 * ads may be used. Ad indexes 0, 1 and 2 are a banner, a rewarded video and an interstitial.
 * Callbacks posted to the main looper run only when idle() is called.
 */
package jp.galvoza.greenplanet2;

import static engine.ShadowMainActivity.count;
import static engine.ShadowMainActivity.last;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.graphics.Insets;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.widget.PopupWindow;

import com.google.android.gms.ads.AdRequest;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup() drives the activity through create, start and resume, so startup callbacks such as
     * nativeGameStart have already run when this returns.
     */
    static MainActivity startGame() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Runs tasks queued on the main looper, where ad, store and dialog callbacks are delivered in
     * these tests.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game's call of the private showPopupWebView. */
    static void showPopupWebView(final MainActivity activity, final String url) {
        // The four ints are fixed values that no test checks; only the URL varies.
        callInstanceMethod(activity, "showPopupWebView", ClassParameter.from(int.class, 10), ClassParameter.from(int.class, 20),
                ClassParameter.from(int.class, 200), ClassParameter.from(int.class, 300), ClassParameter.from(String.class, url));
    }

    /** The game's call of the private createApplicationFileDirectory. */
    static String createApplicationFileDirectory(final MainActivity activity, final String name) {
        return callInstanceMethod(activity, "createApplicationFileDirectory", ClassParameter.from(String.class, name));
    }

    @Test
    public void start() {
        final MainActivity activity = startGame();
        // With consent updated successfully, the game starts with true and the store connects
        // exactly once during setup.
        assertArrayEquals(new Object[] { true }, last("nativeGameStart"));
        assertEquals(1, count("nativeStoreServiceConnected"));
        assertTrue(activity.canMakePayments());
    }

    @Test
    public void failedConsentUpdateStartsTheGameWithoutAds() {
        // The failure must be queued before startGame, since consent runs during setup.
        ConsentInformation.failNextUpdate(new FormError(2, "offline"));
        final MainActivity activity = startGame();
        assertArrayEquals(new Object[] { false }, last("nativeGameStart"));
        for (int adIndex = 0; adIndex < 3; ++adIndex) {
            activity.ADLoadRequest(adIndex);
        }
        idle();
        // Without consent, load requests for all three ad indexes report neither a load nor an
        // error.
        assertNull(last("nativeAdLoaded"));
        assertNull(last("nativeAdError"));
    }

    @Test
    public void failedConsentFormStillStartsTheGame() {
        UserMessagingPlatform.failNextForm(new FormError(1, "no form"));
        startGame();
        assertEquals(1, count("nativeGameStart"));
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-xhdpi")
    public void safeAreaSendsInsetsAndTheCentredBannerFrame() {
        final MainActivity activity = startGame();
        final View decorView = activity.getWindow().getDecorView();
        decorView.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(10, 48, 12, 30)).build());
        // The insets are sent in the order left, top, right, bottom.
        assertArrayEquals(new Object[] { 10, 48, 12, 30 }, last("nativeSafeAreaChanged"));
        // 320x50 dp at density 2, centred in the 800 px wide window.
        assertArrayEquals(new Object[] { 80, 48, 640, 100 }, last("nativePreferredBannerAdFrame"));
        final int[] frame = new int[4];
        // The frame is x, y, width and height in pixels, with y equal to the top inset of 48.
        activity.ADGetFrame(0, frame);
        assertArrayEquals(new int[] { 80, 48, 640, 100 }, frame);
        final int[] size = new int[2];
        activity.ADGetSize(0, size);
        // The size is 16 px larger than the frame in each dimension: 640 + 16 = 656 and 100 + 16 =
        // 116.
        assertArrayEquals(new int[] { 656, 116 }, size);
        activity.ADGetFrame(1, frame);
        activity.ADGetSize(2, size);
        // The non-banner indexes 1 and 2 leave both arrays untouched, so they stay all zero.
        assertArrayEquals(new int[4], frame);
        assertArrayEquals(new int[2], size);
    }

    @Test
    public void bannerLoadsOnceAndItsPopupShowsAndHides() {
        final MainActivity activity = startGame();
        activity.ADLoadRequest(0);
        // A second request before the first one answers does not load again, so only one
        // nativeAdLoaded arrives.
        activity.ADLoadRequest(0);
        idle();
        assertEquals(1, count("nativeAdLoaded"));
        // The index is followed by two zeros and then the banner's 320 by 50 size.
        assertArrayEquals(new Object[] { 0, 0, 0, 320, 50 }, last("nativeAdLoaded"));
        activity.ADSetVisible(0, true);
        // Showing the banner shows this popup, and hiding it closes the popup.
        final PopupWindow popup = getField(activity, "_adsPopupWindow");
        assertTrue(popup.isShowing());
        activity.ADSetVisible(0, false);
        assertFalse(popup.isShowing());
    }

    @Test
    public void failedBannerLoadSendsTheError() {
        final MainActivity activity = startGame();
        // The queued failure code 3 is passed to nativeAdError unchanged, together with index 0.
        AdRequest.failNextLoad(3);
        activity.ADLoadRequest(0);
        idle();
        assertArrayEquals(new Object[] { 0, 3 }, last("nativeAdError"));
        assertNull(last("nativeAdLoaded"));
    }

    @Test
    public void rewardedVideoShowsOnceAfterALoad() {
        final MainActivity activity = startGame();
        activity.ADLoadRequest(1);
        idle();
        assertArrayEquals(new Object[] { 1, 0, 0, 0, 0 }, last("nativeAdLoaded"));
        // Showing the rewarded ad runs straight through opened, rewarded and closed in the shadow.
        activity.ADSetVisible(1, true);
        idle();
        assertArrayEquals(new Object[] { 1 }, last("nativeAdOpened"));
        assertArrayEquals(new Object[] { 1, 1 }, last("nativeAdRewarded"));
        assertArrayEquals(new Object[] { 1 }, last("nativeAdClosed"));
        // The ad is used up after showing; a second show without a new load opens nothing.
        activity.ADSetVisible(1, true);
        idle();
        assertEquals(1, count("nativeAdOpened"));
    }

    @Test
    public void interstitialLoadsAndShows() {
        final MainActivity activity = startGame();
        activity.ADLoadRequest(2);
        idle();
        assertArrayEquals(new Object[] { 2, 0, 0, 0, 0 }, last("nativeAdLoaded"));
        // For index 2 even false shows the interstitial.
        activity.ADSetVisible(2, false);
        idle();
        assertArrayEquals(new Object[] { 2 }, last("nativeAdOpened"));
        assertArrayEquals(new Object[] { 2 }, last("nativeAdClosed"));
    }

    @Test
    public void lifecyclePausesAndResumesTheStoreAndDestroyTerminates() {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        activity.ADLoadRequest(0);
        idle();
        showPopupWebView(activity, "about:blank");
        final Object storeManager = getField(activity, "mStoreManager");
        controller.pause();
        // Pause stops the store's background thread and clears the field; resume starts a fresh,
        // live thread.
        assertNull(getField(storeManager, "mBackgroundThread"));
        controller.resume();
        assertTrue(((HandlerThread) getField(storeManager, "mBackgroundThread")).isAlive());
        idle();
        assertTrue(activity.canMakePayments());
        // Resuming reuses the existing store connection rather than connecting again.
        assertEquals(1, count("nativeStoreServiceConnected"));

        controller.pause().stop().destroy();
        // Destroy releases the banner view and closes an open web view popup, which reports its
        // close once.
        assertNull(getField(activity, "_adView"));
        assertFalse(((PopupWindow) getField(activity, "mWebViewWindow")).isShowing());
        assertEquals(1, count("nativeWebViewClosed"));
    }
}
