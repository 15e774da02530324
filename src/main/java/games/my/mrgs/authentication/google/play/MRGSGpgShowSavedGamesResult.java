package games.my.mrgs.authentication.google.play;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

/**
 * The result passed to the callback of {@link MRGSGooglePlayGames#showSavedGames}.
 */
public interface MRGSGpgShowSavedGamesResult {
    /**
     * The status of the Save Games request.
     *
     * <p>
     * NEW means the UI is requesting a new snapshot.
     * METADATA means the UI has selected an existing snapshot.
     * FAILED means something has gone wrong, {@code getError()} will return the error.
     * CANCELED means the UI was canceled by the user.
     */
    enum Status {
        NEW,
        METADATA,
        FAILED,
        CANCELED
    }

    /**
     * Get the {@code MRGSError} instance from the operation.
     */
    MRGSError getError();

    /**
     * Get the {@code Status} instance from the operation.
     */
    @NonNull
    Status getStatus();

    /**
     * Get the snapshot unique name, or <code>null</code> if there is none.
     */
    String getUniqueName();
}
