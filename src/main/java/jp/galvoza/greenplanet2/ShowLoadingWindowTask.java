/*
 * Builds and shows a full-screen loading overlay on the UI thread, as the counterpart of
 * HideLoadingWindowTask. Both read the activity's mLoadingWindowVisible flag when they run rather
 * than when they are posted, so a close requested after a show but before the show runs leaves the
 * overlay hidden. The popup is created once and kept in the activity's mLoadingWindow for reuse.
 */
package jp.galvoza.greenplanet2;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

class ShowLoadingWindowTask implements Runnable {
    final MainActivity activity;
    
    ShowLoadingWindowTask(final MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        if (!activity.mLoadingWindowVisible) {
            return;
        }
        final View decorView = activity.getWindow().getDecorView();
        if (activity.mLoadingWindow == null) {
            // First run only: a centered large spinner in a match-parent frame over a
            // half-transparent black background, not focusable, so key input stays with the game
            // window.
            activity.mLoadingWindow = new PopupWindow(MainActivity.getInstance());
            final FrameLayout frameLayout = new FrameLayout(MainActivity.getInstance());
            frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            final ProgressBar progressBar = new ProgressBar(MainActivity.getInstance(), null, android.R.attr.progressBarStyleLarge);
            final FrameLayout.LayoutParams frameLayoutLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            frameLayoutLayoutParams.gravity = Gravity.CENTER;
            frameLayout.addView(progressBar, frameLayoutLayoutParams);
            activity.mLoadingWindow.setContentView(frameLayout);
            activity.mLoadingWindow.setOutsideTouchable(true);
            activity.mLoadingWindow.setFocusable(false);
            activity.mLoadingWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            activity.mLoadingWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            activity.mLoadingWindow.setBackgroundDrawable(new ColorDrawable(0x80000000));
            activity.mLoadingWindow.showAtLocation(decorView, Gravity.CENTER, 0, 0);
        }
        else if (!activity.mLoadingWindow.isShowing()) {
            activity.mLoadingWindow.showAtLocation(decorView, Gravity.CENTER, 0, 0);
        }
    }
}
