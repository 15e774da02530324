package games.my.mrgs.authentication;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

import java.util.List;

/**
 * Leaderboards of a games network.
 */
public interface MRGSLeaderBoards {
    void getList(boolean forceReload, @NonNull MRGSLeaderboardListCallback callback);

    void show(@NonNull String leaderboardId, @NonNull MRGSShowLeaderboardCallback callback);

    void show(@NonNull MRGSLeaderboard leaderboard, @NonNull MRGSShowLeaderboardCallback callback);

    void showAll(@NonNull MRGSShowLeaderboardCallback callback);

    void submitScore(@NonNull String leaderboardId, long score, @NonNull MRGSSubmitScoreCallback callback);

    void submitScore(@NonNull MRGSLeaderboard leaderboard, long score, @NonNull MRGSSubmitScoreCallback callback);

    void getTopScores(@NonNull String leaderboardId, int timeSpan, int collection, int maxResults, boolean forceReload, @NonNull MRGSGetScoreListCallback callback);

    void getTopScores(@NonNull MRGSLeaderboard leaderboard, int timeSpan, int collection, int maxResults, boolean forceReload, @NonNull MRGSGetScoreListCallback callback);

    void getPlayerCenteredScores(@NonNull String leaderboardId, int timeSpan, int collection, int maxResults, boolean forceReload, @NonNull MRGSGetScoreListCallback callback);

    void getPlayerCenteredScores(@NonNull MRGSLeaderboard leaderboard, int timeSpan, int collection, int maxResults, boolean forceReload, @NonNull MRGSGetScoreListCallback callback);

    /** The next or previous page after the last scores loaded for the leaderboard. */
    void getMoreScores(@NonNull String leaderboardId, int maxResults, int pageDirection, @NonNull MRGSGetScoreListCallback callback);

    void getCurrentPlayerScore(@NonNull String leaderboardId, int timeSpan, int collection, @NonNull MRGSGetScoreCallback callback);

    void getCurrentPlayerScore(@NonNull MRGSLeaderboard leaderboard, int timeSpan, int collection, @NonNull MRGSGetScoreCallback callback);

    interface MRGSLeaderboard {
        String getLeaderboardId();

        String getName();

        boolean isAscending();
    }

    interface MRGSLeaderboardListCallback {
        void onSuccess(@NonNull List<MRGSLeaderboard> leaderboards);

        void onError(@NonNull MRGSError error);
    }

    interface MRGSShowLeaderboardCallback {
        void onSuccess();

        void onError(String leaderboardId, @NonNull MRGSError error);
    }

    interface MRGSSubmitScoreCallback {
        void onSuccess(String leaderboardId, long score);

        void onError(String leaderboardId, @NonNull MRGSError error);
    }

    interface MRGSGetScoreListCallback {
        void onSuccess(@NonNull List<MRGSScore> scores);

        void onError(String leaderboardId, @NonNull MRGSError error);
    }

    interface MRGSGetScoreCallback {
        void onSuccess(@NonNull MRGSScore score);

        void onError(String leaderboardId, @NonNull MRGSError error);
    }
}
