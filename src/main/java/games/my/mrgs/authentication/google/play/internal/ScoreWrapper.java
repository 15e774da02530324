/*
 * Presents a Google Play Games LeaderboardScore as an MRGSScore. It pairs the score's rank and
 * score values with a leaderboard id, player and social id that the caller supplies at
 * construction.
 */
package games.my.mrgs.authentication.google.play.internal;

import com.google.android.gms.games.leaderboard.LeaderboardScore;

import games.my.mrgs.authentication.MRGSScore;
import games.my.mrgs.authentication.MRGSUser;

final class ScoreWrapper implements MRGSScore
{
    /**
     * The leaderboard id, player and social id come from the constructor and are returned
     * unchanged; only rank and score values are read from the wrapped LeaderboardScore.
     */
    private final String leaderboardId;
    private final LeaderboardScore score;
    private final MRGSUser player;
    private final String socialId;

    ScoreWrapper(String leaderboardId, LeaderboardScore score, MRGSUser user, String socialId)
    {
        this.leaderboardId = leaderboardId;
        this.score = score;
        this.player = user;
        this.socialId = socialId;
    }

    /**
     * Returns the formatted string from Google Play, unlike the numeric getRank.
     */
    @Override
    public String getDisplayRank()
    {
        return score.getDisplayRank();
    }

    @Override
    public String getDisplayScore()
    {
        return score.getDisplayScore();
    }

    @Override
    public String getLeaderboardId()
    {
        return leaderboardId;
    }

    @Override
    public MRGSUser getPlayer()
    {
        return player;
    }

    @Override
    public long getRank()
    {
        return score.getRank();
    }

    @Override
    public long getRawScore()
    {
        return score.getRawScore();
    }

    @Override
    public String getSocialId()
    {
        return socialId;
    }
}
