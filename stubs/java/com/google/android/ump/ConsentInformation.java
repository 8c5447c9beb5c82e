package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the consent SDK's consent information (the consent service can't be had here). An
 * update succeeds and finds consent not required, so ads may be requested after it; a test's own
 * failNextUpdate call makes the next update fail, and ads stay forbidden. Results are posted to
 * the main looper, as the SDK does.
 */
public class ConsentInformation {
    public static final int CONSENT_STATUS_UNKNOWN = 0;
    public static final int CONSENT_STATUS_NOT_REQUIRED = 1;
    public static final int PRIVACY_OPTIONS_NOT_REQUIRED = 1;

    private static FormError sNextUpdateError;

    private int mConsentStatus = CONSENT_STATUS_UNKNOWN;

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    /** Test hook: the next update fails with this error. */
    public static void failNextUpdate(final FormError formError) {
        sNextUpdateError = formError;
    }

    public void requestConsentInfoUpdate(final Activity activity, final ConsentRequestParameters params,
                                         final OnConsentInfoUpdateSuccessListener successListener,
                                         final OnConsentInfoUpdateFailureListener failureListener) {
        final FormError error = sNextUpdateError;
        sNextUpdateError = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) {
                failureListener.onConsentInfoUpdateFailure(error);
            } else {
                // Always not required and forgotten per instance; the SDK keeps the server's
                // answer across launches.
                mConsentStatus = CONSENT_STATUS_NOT_REQUIRED;
                successListener.onConsentInfoUpdateSuccess();
            }
        });
    }

    public boolean canRequestAds() {
        return mConsentStatus == CONSENT_STATUS_NOT_REQUIRED;
    }

    public int getConsentStatus() {
        return mConsentStatus;
    }

    public int getPrivacyOptionsRequirementStatus() {
        return PRIVACY_OPTIONS_NOT_REQUIRED;
    }
}
