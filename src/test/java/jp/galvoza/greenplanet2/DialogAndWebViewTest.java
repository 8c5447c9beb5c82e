/*
 * Robolectric tests of the activity's dialogs, popup web view and loading window, driven through
 * Robolectric shadows. The alert result goes to the native side through ShadowMainActivity.last
 * and count. The quit dialog moves the task back only on its positive button. Alerts report their
 * tag together with 1 for the positive button and 0 for any other close. The web view popup opens
 * and closes on alternate calls. http and https links are handed to an outside ACTION_VIEW
 * activity, and asset URLs stay in the popup.
 */
package jp.galvoza.greenplanet2;

import static engine.ShadowMainActivity.count;
import static engine.ShadowMainActivity.last;
import static jp.galvoza.greenplanet2.MainActivityTest.idle;
import static jp.galvoza.greenplanet2.MainActivityTest.showPopupWebView;
import static jp.galvoza.greenplanet2.MainActivityTest.startGame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogAndWebViewTest {
    /**
     * Dialogs are shown through tasks posted to the main looper, so the looper is idled before the
     * newest AlertDialog is read; without that the previous dialog, or null, would come back.
     */
    private static AlertDialog shownDialog() {
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void quitDialogShowsItsTextsAndOnlyYesMovesTheTaskBack() {
        final MainActivity activity = startGame();
        // Arguments are the message, the negative label and the positive label, as the assertions
        // on "Leave" and the two buttons show.
        activity.setQuitConfirmDialogMessage("Quit?", "Stay", "Leave");
        activity.showQuitConfirmDialog();
        AlertDialog dialog = shownDialog();
        assertEquals("Quit?", shadowOf(dialog).getMessage().toString());
        assertEquals("Leave", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button only closes the dialog; the task stays in front.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        activity.showQuitConfirmDialog();
        dialog = shownDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void alertSendsItsTagAndTheButtonThatClosedIt() {
        final MainActivity activity = startGame();
        // Arguments are the tag, title, message, negative label and positive label.
        activity.showAlert(7, "Title", "Message", "Cancel", "OK");
        AlertDialog dialog = shownDialog();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new Object[] { 7, 1 }, last("nativeAlertClosed"));

        // A null title shows as empty, and a null positive label hides that button (GONE), so the
        // dialog can only be dismissed or cancelled.
        activity.showAlert(8, null, "Message", "Cancel", null);
        dialog = shownDialog();
        assertEquals("", shadowOf(dialog).getTitle().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        dialog.dismiss();
        idle();
        // Dismissing without a button reports 0, the same as the negative button in the next case.
        assertArrayEquals(new Object[] { 8, 0 }, last("nativeAlertClosed"));

        activity.showAlert(9, "Title", "Message", "Cancel", "OK");
        shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertArrayEquals(new Object[] { 9, 0 }, last("nativeAlertClosed"));
    }

    @Test
    public void popupWebViewTogglesAndOpensWebLinksOutside() {
        final MainActivity activity = startGame();
        showPopupWebView(activity, "https://example.com/news");
        // The popup window is kept in a private field and is reused across toggles, so this one
        // reference follows it through the whole test.
        final PopupWindow window = getField(activity, "mWebViewWindow");
        assertTrue(window.isShowing());
        final WebView webView = window.getContentView().findViewById(R.id.popup_webview);
        assertEquals("https://example.com/news", shadowOf(webView).getLastLoadedUrl());

        final WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, "https://example.com/news");
        // Once the page has finished, the loading indicator is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, window.getContentView().findViewById(R.id.popup_webview_loading).getVisibility());
        // Returning true keeps the web view from loading the link itself; the link is started as a
        // separate activity instead, for http here and https below.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://example.com/a"));
        assertEquals(Uri.parse("http://example.com/a"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/b"));
        final Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.com/b"), opened.getData());
        // A file URL returns false, so the web view loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/help.html"));

        // A call while the popup is showing closes it, whatever the new URL, and reports the close
        // to the native side once; the next call opens it again.
        showPopupWebView(activity, "https://example.com/other");
        assertFalse(window.isShowing());
        assertEquals(1, count("nativeWebViewClosed"));
        showPopupWebView(activity, "https://example.com/other");
        assertTrue(window.isShowing());
    }

    @Test
    public void storeAnswerClosesTheLoadingView() {
        final MainActivity activity = startGame();
        // As showLoadingView would, were LoadingViewEnable true.
        activity.mLoadingWindowVisible = true;
        // The task is run synchronously, not posted, so the window is showing before the store
        // request is made.
        new ShowLoadingWindowTask(activity).run();
        assertTrue(activity.mLoadingWindow.isShowing());
        // The products answer from the store resets the flag and hides the window.
        activity.fetchProductsRequest(new String[] { "gem" });
        idle();
        assertFalse(activity.mLoadingWindowVisible);
        assertFalse(activity.mLoadingWindow.isShowing());
    }
}
