package games.my.mrgs.ump;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

/**
 * Only onConsentStatusReceived must be implemented. The other callbacks do nothing by default.
 */
@Keep
public interface MRGSUmpListener {
    default void onReady() {
    }

    void onConsentStatusReceived();

    /**
     * Called when UMP initialization was skipped.
     *
     * @param reason the reason the initialization was skipped.
     */
    default void onInitializationSkipped(@NonNull MRGSUmp.InitializationSkipReason reason) {
    }

    /**
     * An error occurred.
     *
     * @param error error that occurred.
     */
    default void onError(@NonNull MRGSError error) {
    }
}
