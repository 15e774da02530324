package games.my.mrgs.authentication;

/**
 * One entry of a leaderboard.
 */
public interface MRGSScore {
    String getDisplayRank();

    String getDisplayScore();

    String getLeaderboardId();

    MRGSUser getPlayer();

    long getRank();

    long getRawScore();

    String getSocialId();
}
