package games.my.mrgs.authentication.google.play;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import renvaren.SnapshotMetadataChangeImpl;

/**
 * Describes a change of a snapshot: its metadata, contents and the
 * {@code MRGSGpgResolutionPolicy} to use if the change creates a conflict.
 *
 * <p>The unique name is used to identify the snapshot. To create a new
 * snapshot, just supply a new unique name.
 */
public abstract class MRGSRenvaRenMetadataChange {

    @NonNull
    public static Builder newBuilder(@NonNull String uniqueName,
                                     @NonNull MRGSGpgResolutionPolicy resolutionPolicy) {
        // This always returns the SnapshotMetadataChangeBuilder implementation. Content is
        // supplied through seContent, and build() produces the change that saveGame expects.
        return new SnapshotMetadataChangeImpl.SnapshotMetadataChangeBuilder(uniqueName, resolutionPolicy);
    }

    /**
     * Returns the cover image change requested.
     */
    public abstract Bitmap getCoverImage();

    /**
     * Returns the description change requested.
     */
    public abstract String getDescription();

    /**
     * Returns the played time requested.
     *
     * @return the new played time to set on the snapshot metadata
     */
    public abstract Long getPlayedTimeMillis();

    /**
     * Returns the progress value to set on the snapshot metadata
     *
     * @return the new progress value to set on the snapshot metadata
     */
    public abstract Long getProgressValue();

    /**
     * Returns the new content of the snapshot.
     */
    public abstract byte[] getContent();

    /**
     * Returns the {@code MRGSGpgResolutionPolicy} to be used if
     * there was a conflict.
     */
    @NonNull
    public abstract MRGSGpgResolutionPolicy getResolutionPolicy();

    /**
     * Returns the unique identifier you want to use for saving this snapshot.
     *
     * @return the unique identifier.
     */
    @NonNull
    public abstract String getUniqueName();

    /**
     * Builder for {@link MRGSRenvaRenMetadataChange}.
     */
    public abstract static class Builder {
        /**
         * Set the description for the snapshot.
         *
         * @param description The new description. Cannot be {@code null}.
         * @return A reference to the Builder.
         */
        @NonNull
        public abstract Builder setDescription(@NonNull String description);

        /**
         * Set a cover image for the snapshot to display.
         *
         * @param newImage The new cover image. Cannot be {@code null}.
         * @return A reference to the Builder.
         */
        @NonNull
        public abstract Builder setCoverImage(@NonNull Bitmap newImage);

        /**
         * Set the the played time in total milliseconds the player has played.
         *
         * @param newPlayedTimeMillis The new played time in total milliseconds.
         * @return A reference to the Builder.
         */
        @NonNull
        public abstract Builder setPlayedTimeMillis(long newPlayedTimeMillis);

        /**
         * Set an arbitrary progress value for this snapshot.
         *
         * @param newProgressValue The new progress value.
         * @return A reference to the Builder.
         */
        @NonNull
        public abstract Builder setProgressValue(long newProgressValue);

        /**
         * Sets the data content of the snapshot.
         *
         * @param data The new content.
         * @return A reference to the Builder.
         */
        @NonNull
        public abstract Builder seContent(byte[] data);

        /**
         * Build a MRGSRenvaRenMetadataChange object using the current options.
         */
        @NonNull
        public abstract MRGSRenvaRenMetadataChange build();
    }
}
