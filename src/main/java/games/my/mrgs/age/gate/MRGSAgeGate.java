/*
 * Abstract age-gate API: callers get a platform-specific instance from getInstance, which
 * delegates to AgeGateManager, then set it up with a context and version strings, read its config,
 * and request an age range whose outcome arrives through a consumer.
 */
package games.my.mrgs.age.gate;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.age.gate.internal.AgeGateManager;
import games.my.mrgs.utils.optional.BiConsumer;

/**
 * Entry point for interacting with Age Gate service.
 */
@SuppressWarnings("unused")
public abstract class MRGSAgeGate {
    /**
     * Initialize Age Gate module.
     */
    public abstract void setUp(@NonNull Context context, @NonNull String osVersion, @NonNull String buildVersion);

    @NonNull
    public abstract MRGSAgeGateConfig getConfig();

    /**
     * The consumer takes both a response and an error; the implementation decides which of the
     * pair is filled.
     */
    public abstract void requestAgeRange(@NonNull Context context,
                                         @NonNull BiConsumer<MRGSAgeRangeResponse, MRGSError> consumer);

    /**
     * Get instance of Age Gate module.
     */
    @NonNull
    public static MRGSAgeGate getInstance(@NonNull MRGSPlatform platform) {
        // Returns whatever instance AgeGateManager maps to the given platform.
        return AgeGateManager.getGate(platform);
    }
}
