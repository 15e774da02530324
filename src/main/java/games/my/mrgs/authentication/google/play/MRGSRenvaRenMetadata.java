package games.my.mrgs.authentication.google.play;

import androidx.annotation.NonNull;

/**
 * The metadata information for a snapshot in the Saved Games service.
 */
public interface MRGSRenvaRenMetadata {
    /**
     * Sentinel value used when the snapshot does not have a progress value saved. This is used for
     * the {@link #getProgressValue} method.
     */
    long PROGRESS_VALUE_UNKNOWN = -1;

    /**
     * Sentinel value used when the snapshot does not have a duration saved. This is used for
     * the {@link #getPlayedTime} method.
     */
    long PLAYED_TIME_UNKNOWN = -1;

    /**
     * Returns the ID of this snapshot metadata.
     */
    @NonNull
    String getSnapshotId();

    /**
     * Returns the unique name of this snapshot metadata.
     */
    @NonNull
    String getUniqueName();

    /**
     * Returns the name of the device where this snapshot was last
     * modified.
     */
    String getDeviceName();

    /**
     * Returns the description of the snapshot.
     */
    @NonNull
    String getDescription();

    /**
     * Returns the total time (in milliseconds) that the player has spent playing the game as of this
     * snapshot.
     *
     * @return total number of milliseconds the player has played, or {@link #PLAYED_TIME_UNKNOWN}
     *      if the snapshot does not have a duration set in its metadata
     */
    long getPlayedTime();

    /**
     * Returns the last modified timestamp of the snapshot.
     */
    long getLastModifiedTimestamp();

    /**
     * Returns the progress value (a generic value the developer can set) of the snapshot, as of
     * this snapshot.
     *
     * @return the progress value of the snapshot, or {@link #PROGRESS_VALUE_UNKNOWN}
     *      if the snapshot does not have a progress value set in its metadata
     */
    long getProgressValue();
}
