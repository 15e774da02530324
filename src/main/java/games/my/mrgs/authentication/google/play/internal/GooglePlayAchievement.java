/*
 * Adapts a Play Games achievement to the MRGS achievement interface and passes most values
 * straight through. Step counts and completion depend on the achievement type, so a
 * non-incremental achievement always reports zero steps and a completion of either 0 or 1.
 */
package games.my.mrgs.authentication.google.play.internal;

import com.google.android.gms.games.achievement.Achievement;

import games.my.mrgs.authentication.MRGSAchievements;

final class GooglePlayAchievement implements MRGSAchievements.MRGSAchievement {

    private final Achievement achievement;

    GooglePlayAchievement(Achievement achievement) {
        this.achievement = achievement;
    }

    @Override
    public String getAchievementId() {
        return achievement.getAchievementId();
    }

    @Override
    public double getCompletionPercent() {
        // A non-incremental achievement is all or nothing: 1 once its state is unlocked, and 0
        // otherwise.
        if (!isIncremental()) {
            return getState() == Achievement.STATE_UNLOCKED ? 1 : 0;
        }
        // A total of zero would make the division below give NaN or infinity, so 0 is returned
        // instead.
        if (getTotalSteps() == 0) {
            return 0;
        }
        // The result is a fraction, not a percentage: 3 of 10 steps gives 0.3.
        return (double) getCurrentSteps() / getTotalSteps();
    }

    @Override
    public int getCurrentSteps() {
        // Non-incremental achievements report 0 here and never read steps from the wrapped object,
        // which matches getTotalSteps.
        return isIncremental() ? achievement.getCurrentSteps() : 0;
    }

    @Override
    public String getDescription() {
        return achievement.getDescription();
    }

    @Override
    public String getName() {
        return achievement.getName();
    }

    @Override
    public String getRevealedImageUri() {
        // Converts the URI to text and returns null when there is no image.
        return achievement.getRevealedImageUri() != null ? achievement.getRevealedImageUri().toString() : null;
    }

    @Override
    public String getSocialId() {
        return "google_play_games";
    }

    @Override
    public int getState() {
        return achievement.getState();
    }

    @Override
    public int getTotalSteps() {
        return isIncremental() ? achievement.getTotalSteps() : 0;
    }

    @Override
    public String getUnlockedImageUri() {
        return achievement.getUnlockedImageUri() != null ? achievement.getUnlockedImageUri().toString() : null;
    }

    @Override
    public boolean isIncremental() {
        return achievement.getType() == Achievement.TYPE_INCREMENTAL;
    }
}
