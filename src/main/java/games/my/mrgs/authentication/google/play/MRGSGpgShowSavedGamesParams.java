package games.my.mrgs.authentication.google.play;

import androidx.annotation.NonNull;

import renvaren.SavedGamesParams;

/**
 * Obtain instances through newBuilder().build(); the class itself is abstract.
 */
public abstract class MRGSGpgShowSavedGamesParams {
    /**
     * This negative sentinel cannot collide with a real count. Any code reading getMaxSnapshots()
     * must treat it as "use the system default", not as a limit of -1 entries.
     */
    public static final int DISPLAY_LIMIT_NONE = -1;

    /**
     * Get the title to display on the saved games UI.
     *
     * @return The title.
     */
    @NonNull
    public abstract String getTitle();

    /**
     * Get whether the UI should display the "add" button.
     *
     * @return Whether adding is allowed.
     */
    public abstract boolean isAddButtonAllowed();

    /**
     * Get whether the UI should support deleting of a snapshot.
     *
     * @return Whether deleting is allowed.
     */
    public abstract boolean isDeleteAllowed();

    /**
     * Get the max number of snapshots to display. This is only a hint to the UI. The
     * implementation may show more.
     *
     * @return The maximum size of the list to display.
     */
    public abstract int getMaxSnapshots();

    /**
     * Get a new builder for this object.
     *
     * @return A Builder instance.
     */
    @NonNull
    public static Builder newBuilder() {
        // This always hands out the SavedGamesParams builder. Callers depend only on the abstract
        // Builder type, so build() returns whatever that class produces. Each call returns a fresh
        // builder, and settings are not shared between calls.
        return new SavedGamesParams.SavedGamesParamsBuilder();
    }

    /**
     * Builder for {@link MRGSGpgShowSavedGamesParams}.
     */
    public static abstract class Builder {

        /**
         * Set the title to display on the saved games UI.
         *
         * @param title The title.
         */
        @NonNull
        public abstract Builder setTitle(String title);

        /**
         * Set whether the UI should display the "add" button.
         *
         * @param addButtonAllowed True if adding is allowed.
         */
        @NonNull
        public abstract Builder setAddButtonAllowed(boolean addButtonAllowed);

        /**
         * Set whether the UI should support deleting a snapshot.
         *
         * @param deleteAllowed True if deleting is allowed.
         */
        @NonNull
        public abstract Builder setDeleteAllowed(boolean deleteAllowed);

        /**
         * Set the max number of snapshots to display. This is only a hint to the UI. The
         * implementation may show more than this many entries.
         *
         * To show the system default number of saved games, pass
         * {@link MRGSGpgShowSavedGamesParams#DISPLAY_LIMIT_NONE}.
         *
         * @param maxSnapshots The maximum size of the list to display.
         */
        @NonNull
        public abstract Builder setMaxSnapshots(int maxSnapshots);

        /**
         * Build a MRGSGpgShowSavedGamesParams object using the current options.
         */
        @NonNull
        public abstract MRGSGpgShowSavedGamesParams build();
    }
}
