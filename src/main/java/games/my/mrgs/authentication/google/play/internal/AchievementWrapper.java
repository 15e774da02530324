/*
 * Adapts a Google Play Games Achievement to the MRGSAchievement interface and reads every value
 * from the wrapped object on each call. Step counts and completion are normalised: non-incremental
 * achievements report zero steps and a completion of either 0 or 1, while incremental ones report
 * the fraction of their steps done.
 */
package games.my.mrgs.authentication.google.play.internal;

import com.google.android.gms.games.achievement.Achievement;

import games.my.mrgs.authentication.MRGSAchievements;

final class AchievementWrapper implements MRGSAchievements.MRGSAchievement
{
    private final Achievement achievement;

    AchievementWrapper(Achievement achievement)
    {
        this.achievement = achievement;
    }

    @Override
    public String getAchievementId()
    {
        return achievement.getAchievementId();
    }

    /**
     * Returns a fraction from 0 to 1, not a percentage. For example, 3 of 10 steps gives 0.3, and
     * a standard achievement gives 1 only when it is unlocked.
     */
    @Override
    public double getCompletionPercent()
    {
        if(!isIncremental())
        {
            // if this is a standart achievment then check is it unlocked (0) or not
            return getState() == Achievement.STATE_UNLOCKED ? 1 : 0;
        }
        // A total of zero returns 0 instead of dividing, which would give NaN or infinity.
        return getTotalSteps() == 0 ? 0 : getCurrentSteps() / (double)getTotalSteps();
    }

    @Override
    public int getCurrentSteps()
    {
        if(isIncremental())
        {
            return achievement.getCurrentSteps();
        }
        return 0;
    }

    @Override
    public String getDescription()
    {
        return achievement.getDescription();
    }

    @Override
    public String getName()
    {
        return achievement.getName();
    }

    @Override
    public String getRevealedImageUri()
    {
        return achievement.getRevealedImageUri() != null ? achievement.getRevealedImageUri().toString() : null;
    }

    /**
     * The same constant is returned for every achievement and names the network this wrapper
     * serves.
     */
    @Override
    public String getSocialId()
    {
        return "google_play_games";
    }

    @Override
    public int getState()
    {
        return achievement.getState();
    }

    @Override
    public int getTotalSteps()
    {
        if(isIncremental())
        {
            return achievement.getTotalSteps();
        }
        return 0;
    }

    @Override
    public String getUnlockedImageUri()
    {
        return achievement.getUnlockedImageUri() != null ? achievement.getUnlockedImageUri().toString() : null;
    }

    @Override
    public boolean isIncremental()
    {
        return achievement.getType() == Achievement.TYPE_INCREMENTAL;
    }
}
