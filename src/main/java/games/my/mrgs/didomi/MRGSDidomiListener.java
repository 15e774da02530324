package games.my.mrgs.didomi;

import androidx.annotation.NonNull;

/**
 * Told when the SDK's initialization was given up (timeout or not a TCF country).
 */
public interface MRGSDidomiListener {
    void onInitializationSkipped(@NonNull MRGSDidomi.InitializationSkipReason reason);
}
