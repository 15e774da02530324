package games.my.mrgs.authentication;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

import java.util.List;

/**
 * Interface to work with MRGService achievements.
 */
public interface MRGSAchievements {

    /**
     * Fetches list of achievements.
     */
    void getList(boolean useCache, @NonNull MRGSAchievementListCallback callback);

    /**
     * Shows social screen to the user with all the achievements.
     */
    void showAll(@NonNull MRGSShowAchievementsCallback callback);

    /**
     * Sets provided number of steps to achievement in completed state.
     */
    void setSteps(@NonNull MRGSAchievement achievement, int stepsCount, @NonNull MRGSAchievementCallback callback);

    /**
     * Sets provided number of steps to achievement in completed state.
     */
    void setSteps(@NonNull String achievementId, int stepsCount, @NonNull MRGSAchievementCallback callback);

    /**
     * Increments achievement completed state by provided number of steps.
     */
    void increment(@NonNull MRGSAchievement achievement, int stepsCount, @NonNull MRGSAchievementCallback callback);

    /**
     * Increments achievement completed state by provided number of steps.
     */
    void increment(@NonNull String achievementId, int stepsCount, @NonNull MRGSAchievementCallback callback);

    /**
     * Modify unachieved achievement to the revealed state.
     */
    void reveal(@NonNull MRGSAchievement achievement, @NonNull MRGSAchievementCallback callback);

    /**
     * Modify unachieved achievement to the revealed state.
     */
    void reveal(@NonNull String achievementId, @NonNull MRGSAchievementCallback callback);

    /**
     * Mark achievement as unlocked.
     */
    void unlock(@NonNull MRGSAchievement achievement, @NonNull MRGSAchievementCallback callback);

    /**
     * Mark achievement as unlocked.
     */
    void unlock(@NonNull String achievementId, @NonNull MRGSAchievementCallback callback);

    /**
     * Callback, that notifies about error or success achievements list fetching.
     */
    interface MRGSAchievementListCallback {
        /**
         * Called when achievements list is fetched successfully.
         *
         * @param list list of fetched achievements
         */
        void onSuccess(@NonNull List<MRGSAchievement> list);

        /**
         * Called if an error occurred while fetching achievements.
         *
         * @param error occurred error
         */
        void onError(@NonNull MRGSError error);
    }

    /**
     * Callback, that notifies about error or success showing all achievements.
     */
    interface MRGSShowAchievementsCallback {
        /**
         * Called on success.
         */
        void onSuccess();

        /**
         * Called if an error occurred while showing achievements.
         *
         * @param error occurred error
         */
        void onError(@NonNull MRGSError error);
    }

    /**
     * Callback, that notifies about error or success of achievement state changes.
     */
    interface MRGSAchievementCallback {

        /**
         * Gets back the id the change was made for, so one callback object can serve calls for
         * several achievements and tell them apart.
         */
        void onSuccess(@NonNull String achievementId);

        /**
         * The achievement id comes with the error, so a failed call can be matched to the
         * achievement it targeted when several requests are pending.
         */
        void onError(@NonNull String achievementId, @NonNull MRGSError error);
    }

    /**
     * Represents achievement object.
     */
    interface MRGSAchievement {

        /**
         * Achievement state STATE_UNLOCKED means user gained the achievement
         */
        int STATE_UNLOCKED = 0;
        /**
         * Achievement state STATE_REVEALED means view achievement is discovered
         */
        int STATE_REVEALED = 1;
        /**
         * Achievement state STATE_HIDDEN means achievement is hidden (not discovered)
         */
        int STATE_HIDDEN = 2;

        /**
         * Incremental achievement type means progress achievement.
         */
        boolean isIncremental();

        /**
         * User defined achievement id.
         */
        @NonNull
        String getAchievementId();

        /**
         * Completion percent of the achievement.
         */
        double getCompletionPercent();

        /**
         * Achievement name.
         */
        @NonNull
        String getName();

        /**
         * Achievement description.
         */
        @NonNull
        String getDescription();

        /**
         * Current step achieved in case of incremental achievement type.
         */
        int getCurrentSteps();

        /**
         * Total steps in case of incremental achievement type.
         */
        int getTotalSteps();

        /**
         * Unlocked achievement image uri.
         */
        String getUnlockedImageUri();

        /**
         * Revealed achievement image uri.
         */
        String getRevealedImageUri();

        /**
         * Get achievement state.
         *
         * @return achievement state
         * @see #STATE_UNLOCKED unlocked state
         * @see #STATE_REVEALED revealed state
         * @see #STATE_HIDDEN hidden state
         */
        int getState();

        /**
         * Social id the achievement belongs to. Unlike the id, name and description getters it
         * carries no NonNull annotation, so callers should be ready for null.
         */
        String getSocialId();
    }
}
