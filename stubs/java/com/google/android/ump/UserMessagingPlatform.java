package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the consent SDK's entry point. Each call gives fresh consent information, and no
 * form is ever required, so the form call reports a dismissal with no error; a test's own
 * failNextForm call makes the next form call report that error.
 */
public class UserMessagingPlatform {
    private static FormError sNextFormError;

    private UserMessagingPlatform() {
    }

    /** Test hook: the next form call reports this error. */
    public static void failNextForm(final FormError formError) {
        sNextFormError = formError;
    }

    public static ConsentInformation getConsentInformation(final Context context) {
        // A new, unknown instance per call; the SDK shares one state.
        return new ConsentInformation();
    }

    public static void loadAndShowConsentFormIfRequired(final Activity activity,
                                                        final ConsentForm.OnConsentFormDismissedListener listener) {
        final FormError error = sNextFormError;
        sNextFormError = null;
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(error));
    }
}
