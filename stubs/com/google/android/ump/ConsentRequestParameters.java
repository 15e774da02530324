// Stand-in for Google's User Messaging Platform (com.google.android.ump), which no registry serves: the parameters of a consent information update.
package com.google.android.ump;

public class ConsentRequestParameters {
    private final ConsentDebugSettings debugSettings;
    private final String consentSyncId;
    private final boolean tagForUnderAgeOfConsent;

    ConsentRequestParameters(Builder builder) {
        debugSettings = builder.debugSettings;
        consentSyncId = builder.consentSyncId;
        tagForUnderAgeOfConsent = builder.tagForUnderAgeOfConsent;
    }

    public ConsentDebugSettings getConsentDebugSettings() {
        return debugSettings;
    }

    public String getConsentSyncId() {
        return consentSyncId;
    }

    public boolean isTagForUnderAgeOfConsent() {
        return tagForUnderAgeOfConsent;
    }

    public static class Builder {
        private ConsentDebugSettings debugSettings;
        private String consentSyncId;
        private boolean tagForUnderAgeOfConsent;

        public Builder setConsentDebugSettings(ConsentDebugSettings debugSettings) {
            this.debugSettings = debugSettings;
            return this;
        }

        public Builder setConsentSyncId(String consentSyncId) {
            this.consentSyncId = consentSyncId;
            return this;
        }

        public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
            this.tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(this);
        }
    }
}
