/*
 * Loads the next or previous page of a leaderboard once the current user has been resolved,
 * continuing from the page stored in the owner's scoreBuffers.
 * GooglePlayLeaderboards.getMoreScores builds an instance and passes it to the user lookup. If no
 * page is stored for the id, the caller gets an empty list and the client is not called. Otherwise
 * the stored buffer is sent to loadMoreScores, and the new page goes through toScoreList, which
 * stores it or, when it is empty, removes the entry.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;

import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.MRGSErrors;

import java.util.Collections;

class MoreScoresUserCallback
        implements MRGSAuthentication.UserCallback {


    /**
     * maxResults and pageDirection are passed to loadMoreScores unchanged.
     */
    MoreScoresUserCallback(GooglePlayLeaderboards googleGamesLeaderBoards, String leaderboardId, MRGSLeaderBoards.MRGSGetScoreListCallback getScoreListCallback, Activity activity, int maxResults, int pageDirection) {
        owner = googleGamesLeaderBoards;
        this.leaderboardId = leaderboardId;
        callback = getScoreListCallback;
        this.activity = activity;
        this.maxResults = maxResults;
        this.pageDirection = pageDirection;
    }

    final GooglePlayLeaderboards owner;
    final String leaderboardId;
    final MRGSLeaderBoards.MRGSGetScoreListCallback callback;
    final Activity activity;
    final int maxResults;
    final int pageDirection;


    @Override
    public final void onError(MRGSError mrgserror) {
        // A failed user lookup is forwarded under this leaderboard's id with the lookup's own
        // error.
        callback.onError(leaderboardId, mrgserror);
    }

    @Override
    public final void onSuccess(final MRGSUser user) {

        // The map is raw, so its value is cast back to the buffer type that toScoreList stores.
        final LeaderboardScoreBuffer scoreBuffer = (LeaderboardScoreBuffer) owner.scoreBuffers.get(leaderboardId);

        // A missing entry means no earlier load for this id returned entries, or the last page was
        // empty. That is reported as success with an empty list, not as an error.
        if (scoreBuffer == null) {
            callback.onSuccess(Collections.emptyList());
            return;
        } else {
            owner.getLeaderboardsClient(activity)
                    .loadMoreScores(scoreBuffer, maxResults, pageDirection)
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            callback.onError(leaderboardId, MRGSErrors.withMessage("Couldn't download user's scores."));

                            return;
                        }
                        // A non-null result replaces the stored buffer for the id, so repeated
                        // calls walk page by page in the chosen direction until an empty page
                        // removes the entry.
                        LeaderboardsClient.LeaderboardScores leaderboardScores = task.getResult().get();
                        if (leaderboardScores != null)
                            callback.onSuccess(owner.toScoreList(leaderboardId, leaderboardScores.getScores(), user));
                        else
                            callback.onError(leaderboardId, MRGSErrors.withMessage("Couldn't download user's scores."));

                    });
            return;
        }
    }
}
