/*
 * Wraps one Play Games leaderboard entry together with the leaderboard id, the player and the
 * social id that its creator supplies, so the MRGS score interface can be answered without further
 * lookups. Rank and score are read from the wrapped entry on each call. The other three values are
 * returned exactly as they were passed to the constructor.
 */
package games.my.mrgs.authentication.google.play.internal;

import com.google.android.gms.games.leaderboard.LeaderboardScore;

import games.my.mrgs.authentication.MRGSScore;
import games.my.mrgs.authentication.MRGSUser;

final class GooglePlayScore implements MRGSScore {

    private final String leaderboardId;

    private final LeaderboardScore leaderboardScore;

    private final MRGSUser player;

    private final String socialId;

    GooglePlayScore(String leaderboardId,
                    LeaderboardScore leaderboardScore,
                    MRGSUser player,
                    String socialId) {
        this.leaderboardId = leaderboardId;
        this.leaderboardScore = leaderboardScore;
        this.player = player;
        this.socialId = socialId;
    }

    @Override
    public String getDisplayRank() {
        // The display forms are the entry's formatted strings, while getRank and getRawScore
        // return the numeric values.
        return leaderboardScore.getDisplayRank();
    }

    @Override
    public String getDisplayScore() {
        return leaderboardScore.getDisplayScore();
    }

    @Override
    public String getLeaderboardId() {
        return leaderboardId;
    }

    @Override
    public MRGSUser getPlayer() {
        return player;
    }

    @Override
    public long getRank() {
        return leaderboardScore.getRank();
    }

    @Override
    public long getRawScore() {
        return leaderboardScore.getRawScore();
    }

    @Override
    public String getSocialId() {
        return socialId;
    }
}
