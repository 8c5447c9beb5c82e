/*
 * Runnable for the UI thread that hides the activity's loading popup, but only if the visibility
 * flag is still false when it runs.
 */
package jp.galvoza.greenplanet2;

class HideLoadingWindowTask implements Runnable {
    final MainActivity activity;
    
    HideLoadingWindowTask(final MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        if (!activity.mLoadingWindowVisible && activity.mLoadingWindow != null && activity.mLoadingWindow.isShowing()) {
            activity.mLoadingWindow.dismiss();
        }
    }
}
