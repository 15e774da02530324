/*
 * Holds the options for MRGSUmp.setup: debug settings, a consent sync id, an init timeout, a
 * country check before init, an under-age tag and Firebase switches. Instances come only from
 * newBuilder, which returns the concrete SetupParamsBuilder.
 */
package games.my.mrgs.ump;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import games.my.mrgs.ump.internal.SetupParamsBuilder;

/**
 * It is used in {@link MRGSUmp#setup}.
 */
@Keep
public abstract class MRGSUmpSetupParams {
    /**
     * Creates a new {@link Builder} instance.
     *
     * @return a {@link Builder} for a new object.
     */
    @NonNull
    public static Builder newBuilder() {
        // A new builder on each call, so settings are never shared between two setups.
        return new SetupParamsBuilder();
    }

    public abstract MRGSUmpConsentDebugSettings getConsentDebugSettings();

    public abstract String getConsentSyncId();

    public abstract int getInitTimeout();
    public abstract boolean isCheckCountryBeforeInitEnabled();

    public abstract boolean isTagForUnderAgeOfConsent();

    public abstract boolean isFirebaseInitializationEnabled();

    public abstract boolean isFirebaseConsentSettingEnabled();

    /**
     * Every setter returns the builder so calls can be chained, and build() then gives the
     * finished params.
     */
    @Keep
    public abstract static class Builder {

        @NonNull public abstract Builder setTagForUnderAgeOfConsent(boolean enabled);
        @NonNull public abstract Builder setCheckCountryBeforeInit(boolean enabled);
        @NonNull public abstract Builder setInitTimeout(int timeout);

        @NonNull public abstract Builder enableFirebaseInitialization(boolean enabled);
        @NonNull public abstract Builder enableFirebaseConsentSetting(boolean enabled);
        @NonNull public abstract Builder setConsentDebugSettings(MRGSUmpConsentDebugSettings debugSettings);
        @NonNull public abstract Builder setConsentSyncId(@NonNull String syncId);

        @NonNull public abstract MRGSUmpSetupParams build();
    }
}
