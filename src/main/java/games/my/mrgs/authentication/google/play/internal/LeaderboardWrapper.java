/*
 * Adapts a Google Play Games Leaderboard to MRGSLeaderboard, reading the id, display name and
 * score order from the wrapped object on each call.
 */
package games.my.mrgs.authentication.google.play.internal;

import com.google.android.gms.games.leaderboard.Leaderboard;

import games.my.mrgs.authentication.MRGSLeaderBoards;

final class LeaderboardWrapper implements MRGSLeaderBoards.MRGSLeaderboard
{
    private final Leaderboard leaderboard;

    public LeaderboardWrapper(Leaderboard leaderboard)
    {
        this.leaderboard = leaderboard;
    }

    @Override
    public String getLeaderboardId()
    {
        return leaderboard.getLeaderboardId();
    }

    @Override
    public String getName()
    {
        return leaderboard.getDisplayName();
    }

    @Override
    public boolean isAscending()
    {
        // Only a score order of exactly 1 counts as ascending; every other value yields false.
        return leaderboard.getScoreOrder() == 1;
    }
}
