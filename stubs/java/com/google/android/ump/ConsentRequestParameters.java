package com.google.android.ump;

/**
 * Stand-in for the consent SDK's request parameters; the stand-in reads none of them.
 */
public class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static class Builder {
        /**
         * Ignored, unlike the SDK.
         */
        public Builder setTagForUnderAgeOfConsent(final boolean underAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
