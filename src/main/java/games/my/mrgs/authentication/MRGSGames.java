package games.my.mrgs.authentication;

/**
 * A games network: its achievements and leaderboards.
 */
public interface MRGSGames {
    MRGSAchievements getAchievements();

    MRGSLeaderBoards getLeaderBoards();
}
