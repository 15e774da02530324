// Stand-in for Play Games Services v2 (not served): the clients, each working on PlayGamesAccount.
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
    private PlayGames() {
    }

    private static void check() {
        if (!PlayGamesAccount.initialized) {
            throw new IllegalStateException("PlayGamesSdk.initialize() must be called first");
        }
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        check();
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        check();
        return new PlayersClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        check();
        return new AchievementsClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        check();
        return new LeaderboardsClient();
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity) {
        check();
        return new SnapshotsClient();
    }

    public static GameStatsClient getGameStatsClient(Activity activity) {
        check();
        return new GameStatsClient();
    }
}
