/*
 * Robolectric tests of the activity's analytics events and remote-config fetches. Events are read
 * back from ShadowLog under the tag "FirebaseAnalytics". Native calls are read through
 * ShadowMainActivity.last, which gives the arguments of the latest call of the named method; these
 * tests treat null as meaning no call was made. Each test calls setupGoogleAnalytics through
 * reflection before it expects anything to be sent.
 */
package jp.galvoza.greenplanet2;

import static engine.ShadowMainActivity.last;
import static jp.galvoza.greenplanet2.MainActivityTest.idle;
import static jp.galvoza.greenplanet2.MainActivityTest.startGame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.content.Intent;
import android.net.Uri;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * Returns the message of the newest entry under the tag. With no entries, logs.get(-1) throws,
     * so call it only after an event has been logged.
     */
    private static String lastEvent() {
        final List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void eventsAreLoggedWithUnderscoresAndTheirValues() {
        // Launched from a link, so setup also looks the dynamic link up.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/invite"))).setup().get();
        // setupGoogleAnalytics is private, so it is reached by reflection; idle then runs whatever
        // setup posted to the main looper.
        callInstanceMethod(activity, "setupGoogleAnalytics");
        idle();

        // Hyphens in names become underscores, and an event without category or values logs an
        // empty bundle.
        activity.analyticsTrackEvent("stage-clear");
        assertEquals("stage_clear Bundle[{}]", lastEvent());
        activity.analyticsTrackEvent("shop", "buy-item", 120L);
        assertTrue(lastEvent().startsWith("buy_item "));
        assertTrue(lastEvent().contains("category=shop") && lastEvent().contains("value=120"));
        // A null second parameter is left out of the bundle rather than logged as a key with an
        // empty value.
        activity.analyticsTrackEvent("shop", "buy", "gem", null);
        assertTrue(lastEvent().contains("param1=gem"));
        assertFalse(lastEvent().contains("param2"));
        // The first value pair has a null name, so its value 1 is dropped as well; the other two
        // pairs are kept under numbered keys.
        activity.analyticsTrackEvent("boss", "win", "p1", "p2", null, 1L, "time", 42L, "score", 900L);
        assertFalse(lastEvent().contains("value1"));
        assertTrue(lastEvent().contains("value2Name=time") && lastEvent().contains("value2=42"));
        assertTrue(lastEvent().contains("value3Name=score") && lastEvent().contains("value3=900"));
    }

    @Test
    public void remoteConfigSendsEveryKeyAndValueOnceSetUp() {
        // The remote-config instance is held in a static field, so it is cleared to keep state
        // from an earlier test out of this one.
        setStaticField(MainActivity.class, "_firebaseRemoteConfig", null);
        final MainActivity activity = startGame();
        activity.fetchFirebaseRemoteConfig(0);
        idle();
        // Before setupGoogleAnalytics, a fetch reaches the native side not at all.
        assertNull(last("nativeFetchRemoteConfig"));

        callInstanceMethod(activity, "setupGoogleAnalytics");
        activity.fetchFirebaseRemoteConfig(0);
        idle();
        // With no server values, the native call gets count 0 and null key and value arrays, not
        // empty ones.
        assertArrayEquals(new Object[] { 0, null, null }, last("nativeFetchRemoteConfig"));

        FirebaseRemoteConfig.putServerValue("stage_count", "12");
        FirebaseRemoteConfig.putServerValue("event", "spring");
        activity.fetchFirebaseRemoteConfig(3600);
        idle();
        final Object[] call = last("nativeFetchRemoteConfig");
        assertEquals(2, call[0]);
        // The keys arrive as event before stage_count, the reverse of the order they were put in,
        // and the values line up with the keys by index.
        assertArrayEquals(new String[] { "event", "stage_count" }, (String[]) call[1]);
        assertArrayEquals(new String[] { "spring", "12" }, (String[]) call[2]);
    }
}
