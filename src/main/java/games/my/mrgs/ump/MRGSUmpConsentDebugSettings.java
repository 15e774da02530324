package games.my.mrgs.ump;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import games.my.mrgs.ump.internal.UmpDebugSettingsBuilder;

/**
 * It is used as part of {@link MRGSUmpSetupParams}.
 */
@Keep
public abstract class MRGSUmpConsentDebugSettings {

    /**
     * Creates a new {@link Builder} instance.
     *
     * @param context application context.
     * @return a {@link Builder} for a new object.
     */
    @NonNull
    public static Builder newBuilder(@NonNull Context context) {
        // Each call returns a new builder bound to the given context.
        return new UmpDebugSettingsBuilder(context);
    }

    public abstract boolean isTestDevice();

    public abstract int getDebugGeography();

    /**
     * Get one through newBuilder. The result of build() is passed to
     * MRGSUmpSetupParams.Builder.setConsentDebugSettings.
     */
    @Keep
    public abstract static class Builder {
        /**
         * Adds a hashed device id to the list of test devices.
         *
         * @param hashedDeviceId hashed device id.
         * @return {@link Builder} instance.
         */
        @NonNull
        public abstract Builder addTestDeviceHashedId(@NonNull String hashedDeviceId);

        /**
         * Sets the debug geography.
         *
         * @param debugGeography debug geography value.
         * @return {@link Builder} instance.
         */
        @NonNull
        public abstract Builder setDebugGeography(int debugGeography);

        /**
         * Creates a new {@link MRGSUmpConsentDebugSettings} instance from this {@code Builder}.
         *
         * @return new {@link MRGSUmpConsentDebugSettings} instance.
         */
        @NonNull
        public abstract MRGSUmpConsentDebugSettings build();
    }
}
