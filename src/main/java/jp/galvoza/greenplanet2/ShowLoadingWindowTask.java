package jp.galvoza.greenplanet2;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

/**
 * Shows the full-screen loading popup with a centred spinner on a semi-transparent black
 * background. It does nothing if the visible flag was cleared before it ran.
 */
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
            activity.mLoadingWindow = new PopupWindow(MainActivity.getInstance());
            final FrameLayout frameLayout = new FrameLayout(MainActivity.getInstance());
            frameLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            final ProgressBar progressBar = new ProgressBar(MainActivity.getInstance(), null, android.R.attr.progressBarStyleLarge);
            final FrameLayout.LayoutParams frameLayoutLayoutParams = new FrameLayout.LayoutParams(-2, -2);
            // Gravity 17 is Gravity.CENTER.
            frameLayoutLayoutParams.gravity = 17;
            frameLayout.addView(progressBar, frameLayoutLayoutParams);
            activity.mLoadingWindow.setContentView(frameLayout);
            activity.mLoadingWindow.setOutsideTouchable(true);
            activity.mLoadingWindow.setFocusable(false);
            activity.mLoadingWindow.setWidth(-1);
            activity.mLoadingWindow.setHeight(-1);
            activity.mLoadingWindow.setBackgroundDrawable(new ColorDrawable(Integer.MIN_VALUE));
            activity.mLoadingWindow.showAtLocation(decorView, 17, 0, 0);
        }
        else if (!activity.mLoadingWindow.isShowing()) {
            activity.mLoadingWindow.showAtLocation(decorView, 17, 0, 0);
        }
    }
}
