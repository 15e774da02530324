/*
 * Fetches the signed-in player's own score on one leaderboard after the current user has been
 * resolved. GooglePlayLeaderboards.getCurrentPlayerScore builds an instance and passes it to the
 * user lookup. onSuccess then queries the leaderboards client and wraps a non-null score in a
 * ScoreWrapper tagged with the user and a fixed source name. Unlike the score-list callbacks,
 * nothing is stored for paging. On failure, the task's own exception message is preferred over a
 * fixed one.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;

import com.google.android.gms.games.leaderboard.LeaderboardScore;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.MRGSErrors;

class CurrentScoreUserCallback
        implements MRGSAuthentication.UserCallback {


    /**
     * No maxResults or forceReload is taken, since the client call for a single score has no such
     * settings.
     */
    CurrentScoreUserCallback(GooglePlayLeaderboards googleGamesLeaderBoards, Activity activity, String leaderboardId, int timeSpan, int collection, MRGSLeaderBoards.MRGSGetScoreCallback getScoreCallback) {
        owner = googleGamesLeaderBoards;
        this.activity = activity;
        this.leaderboardId = leaderboardId;
        this.timeSpan = timeSpan;
        this.collection = collection;
        callback = getScoreCallback;
    }

    final GooglePlayLeaderboards owner;
    final Activity activity;
    final String leaderboardId;
    final int timeSpan;
    final int collection;
    final MRGSLeaderBoards.MRGSGetScoreCallback callback;

    @Override
    public final void onError(MRGSError mrgserror) {
        callback.onError(leaderboardId, mrgserror);
    }

    @Override
    public final void onSuccess(final MRGSUser user) {

        owner.getLeaderboardsClient(activity)
                .loadCurrentPlayerLeaderboardScore(leaderboardId, timeSpan, collection)
                .addOnCompleteListener(task -> {

                    if (!task.isSuccessful()) {
                        // Fallback text, used when the task carries no exception or the exception
                        // has no message.
                        String message = "getLeaderboardsClient, failed: Couldn't retrieve LeaderboardScore";

                        // Reading the exception is guarded so that any throwable raised while
                        // building the message is only logged. The error callback below still
                        // runs, with whatever message was set by then.
                        try {
                            Throwable throwable = task.getException();
                            if (throwable != null && throwable.getMessage() != null) {
                                message = throwable.getMessage();
                                MRGSLog.error(new StringBuilder("MRGSGoogleGames getCurrentPlayerScore: ").append(throwable).toString());
                            }
                        } catch (Throwable throwable) {
                            MRGSLog.error(new StringBuilder("MRGSGoogleGames getCurrentPlayerScore: ").append(throwable).toString());
                        }

                        callback.onError(leaderboardId, MRGSErrors.withMessage(message));
                        return;
                    }
                    // A successful task can still carry a null score. That case gets its own
                    // message, so it can be told apart from a failed request.
                    LeaderboardScore leaderboardScore = task.getResult().get();
                    if (leaderboardScore != null)
                        callback.onSuccess(new ScoreWrapper(leaderboardId, leaderboardScore, user, "google_play_games"));
                    else
                        callback.onError(leaderboardId, MRGSErrors.withMessage("MRGSGoogleGames getCurrentPlayerScore, failed: LeaderboardScore is null"));
                });
    }
}
