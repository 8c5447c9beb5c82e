/*
 * Checks that NendAdInterstitialActivity shows the view loaded for the spot named in its
 * arguments, and that it finishes when it has no view to show or when that view is closed. load
 * asks NendAdInterstitial to load a spot and returns the view it then holds for that spot. start
 * launches the activity with createArgs extras and runs it through setup, so each check sees an
 * activity already created and resumed.
 */
package net.nend.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NendAdInterstitialActivityTest {
    private static NendAdInterstitialActivity start(final Bundle args) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), NendAdInterstitialActivity.class);
        if (args != null) {
            intent.putExtras(args);
        }
        // setup runs create, start and resume, so a finish decided while the activity is created
        // already shows in isFinishing.
        return Robolectric.buildActivity(NendAdInterstitialActivity.class, intent).setup().get();
    }

    private static InterstitialAdView load(final int spotId) {
        NendAdInterstitial.loadAd(RuntimeEnvironment.getApplication(), "api-key", spotId);
        return NendAdInterstitial.getAdView(spotId);
    }

    @Test
    public void showsTheSpotsViewAndBackClosesIt() {
        final InterstitialAdView adView = load(3);
        final NendAdInterstitialActivity activity = start(NendAdInterstitialActivity.createArgs(3));
        assertFalse(activity.isFinishing());
        assertSame(adView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        // Back detaches the view from the activity as well as finishing it.
        activity.onBackPressed();
        assertNull(adView.getParent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingTheViewFinishes() {
        final InterstitialAdView adView = load(4);
        final NendAdInterstitialActivity activity = start(NendAdInterstitialActivity.createArgs(4));
        adView.close();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishesAtOnceWithoutAViewToShow() {
        assertTrue(start(null).isFinishing());
        // No arguments, or a spot that was never loaded, leaves no view to show.
        assertTrue(start(NendAdInterstitialActivity.createArgs(99)).isFinishing());
        load(5);
        assertFalse(start(NendAdInterstitialActivity.createArgs(5)).isFinishing());
        // The view is still shown by the first activity.
        assertTrue(start(NendAdInterstitialActivity.createArgs(5)).isFinishing());
    }
}
