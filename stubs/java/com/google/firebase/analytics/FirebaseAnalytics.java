package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the analytics SDK (the analytics service can't be had here): while collection is
 * enabled, each event is written to the log under the tag "FirebaseAnalytics" with its parameters.
 */
public class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;

    /**
     * Off until enabled; the real SDK collects by default.
     */
    private boolean mCollectionEnabled;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void setAnalyticsCollectionEnabled(final boolean enabled) {
        mCollectionEnabled = enabled;
    }

    public void logEvent(final String name, final Bundle params) {
        if (mCollectionEnabled) {
            Log.i("FirebaseAnalytics", name + " " + params);
        }
    }
}
