package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the consent SDK's entry point. Each call gives fresh consent information, and no
 * form is ever required, so the form call reports a dismissal with no error.
 */
public class UserMessagingPlatform {
    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(final Context context) {
        return new ConsentInformation();
    }

    public static void loadAndShowConsentFormIfRequired(final Activity activity,
                                                        final ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
    }
}
