package net.nend.android;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

/**
 * This class does display an Interstitial ad.
 *
 */
public class NendAdInterstitialActivity extends Activity {

    private static final String ARGS_SPOT_ID = "ARGS_SPOT_ID";

    private InterstitialAdView adView;

    static Bundle createArgs(final int spotId) {
        final Bundle args = new Bundle();
        args.putInt(ARGS_SPOT_ID, spotId);
        return args;
    }

    @Override
    public void onBackPressed() {
        // Close the ad view before the default back handling finishes the activity.
        adView.close();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra yields -1, which getAdView is expected not to match, so the activity
        // finishes instead of showing an ad.
        final int spotId = getIntent().getIntExtra(ARGS_SPOT_ID, -1);
        adView = NendAdInterstitial.getAdView(spotId);
        // A view that already has a parent cannot be set as content again, so the activity closes
        // rather than reusing it.
        if (adView != null && adView.getParent() == null) {
            adView.setOnCloseListener(closeListener);
            adView.setOrientation(getResources().getConfiguration().orientation);
            setContentView(adView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            // The view, if any, belongs to another instance, whose close listener stays.
            adView = null;
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate may have finished early without a view of its own, so guard before clearing the
        // listener.
        if (adView != null) {
            adView.setOnCloseListener(null);
        }
    }

    private InterstitialAdView.OnCloseListener closeListener = new InterstitialAdView.OnCloseListener() {
        @Override
        public void onClose() {
            finish();
        }
    };
}
