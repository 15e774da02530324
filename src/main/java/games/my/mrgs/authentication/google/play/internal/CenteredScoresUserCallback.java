/*
 * Loads the scores around the signed-in player on one leaderboard once the current user has been
 * resolved. GooglePlayLeaderboards.getPlayerCenteredScores builds an instance with the request
 * settings and hands it to the user lookup. onSuccess then asks the leaderboards client for the
 * page and converts it through the owner's toScoreList, which also keeps the page in scoreBuffers
 * for later paging with getMoreScores. Every outcome reaches the caller's callback tagged with the
 * leaderboard id.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;

import com.google.android.gms.games.LeaderboardsClient;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.MRGSErrors;

class CenteredScoresUserCallback
        implements MRGSAuthentication.UserCallback {

    /**
     * All settings are stored as given and passed unchanged to the client call in onSuccess;
     * timeSpan and collection are not checked here.
     */
    CenteredScoresUserCallback(GooglePlayLeaderboards googleGamesLeaderBoards, Activity activity, String leaderboardId, int timeSpan, int collection, int maxResults, boolean forceReload, MRGSLeaderBoards.MRGSGetScoreListCallback getScoreListCallback) {
        owner = googleGamesLeaderBoards;
        this.activity = activity;
        this.leaderboardId = leaderboardId;
        this.timeSpan = timeSpan;
        this.collection = collection;
        this.maxResults = maxResults;
        this.forceReload = forceReload;
        callback = getScoreListCallback;
    }

    final GooglePlayLeaderboards owner;
    final Activity activity;
    final String leaderboardId;
    final int timeSpan;
    final int collection;
    final int maxResults;
    final boolean forceReload;
    final MRGSLeaderBoards.MRGSGetScoreListCallback callback;

    @Override
    public final void onError(MRGSError mrgserror) {
        // A failed user lookup is reported under this leaderboard's id with the lookup's own
        // error, so the caller has a single error path.
        callback.onError(leaderboardId, mrgserror);
    }

    @Override
    public final void onSuccess(final MRGSUser user) {
        owner.getLeaderboardsClient(activity)
                .loadPlayerCenteredScores(leaderboardId, timeSpan, collection, maxResults, forceReload)
                .addOnCompleteListener(task -> {

                    // A failed task and a successful task with a null result both end in the same
                    // fixed message; only a non-null result reaches toScoreList.
                    if (!task.isSuccessful()) {
                        callback.onError(leaderboardId, MRGSErrors.withMessage("Couldn't download user's scores."));
                        return;
                    }
                    LeaderboardsClient.LeaderboardScores leaderboardScores = task.getResult().get();
                    if (leaderboardScores != null)
                        callback.onSuccess(owner.toScoreList(leaderboardId, leaderboardScores.getScores(), user));
                    else
                        callback.onError(leaderboardId, MRGSErrors.withMessage("Couldn't download user's scores."));
                });

    }
}
