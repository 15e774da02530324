/*
 * Maps the MRGSLeaderBoards operations onto the Google Play Games leaderboards client. The
 * overloads taking an MRGSLeaderboard only pass its id on. The other entry points check their
 * arguments for null, ask gamesImpl whether a player is signed in, and then look up the current
 * activity; if either step fails, the caller's callback gets the error and the call stops.
 * Listing, showing and submitting then call the client directly. Score queries instead go through
 * gamesImpl.getCurrentUser with a small callback object that runs the load once the user is known,
 * and toScoreList keeps each page in scoreBuffers so getMoreScores can continue from it.
 */
package games.my.mrgs.authentication.google.play.internal;

import app.device.Preconditions;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.MRGSErrors;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class GooglePlayLeaderboards
        implements MRGSLeaderBoards {

    // Last loaded score buffer per leaderboard id, used to page with getMoreScores.
    final HashMap scoreBuffers;
    /**
     * Supplies the signed-in check used by every entry point and the current-user lookup used by
     * the score queries.
     */
    private final GooglePlayGamesImpl gamesImpl;
    GooglePlayLeaderboards(GooglePlayGamesImpl googlePlayGamesImpl) {
        scoreBuffers = new HashMap();
        gamesImpl = googlePlayGamesImpl;
    }

    /**
     * A client is obtained for the given activity on each call and is not kept, so each request
     * uses the activity that was current after its own sign-in check.
     */
    final LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return PlayGames.getLeaderboardsClient(activity);
    }

    /**
     * Turns a loaded page into ScoreWrapper objects and records the page for paging. An empty page
     * removes the stored entry instead, so a later getMoreScores for that id answers with an empty
     * list without calling the client. Example: a top-scores load returning 10 entries gives a
     * list of 10 and stores that buffer; if a later page comes back with 0 entries, the id is
     * removed and paging stops there.
     */
    final List toScoreList(String leaderboardId, LeaderboardScoreBuffer leaderboardScoreBuffer, MRGSUser mrgsUser) {
        ArrayList arraylist = new ArrayList(leaderboardScoreBuffer.getCount());
        if (leaderboardScoreBuffer.getCount() == 0) {
            scoreBuffers.remove(leaderboardId);
            return arraylist;
        }
        for (int j = 0; j < leaderboardScoreBuffer.getCount(); j++)
            arraylist.add(new ScoreWrapper(leaderboardId, leaderboardScoreBuffer.get(j), mrgsUser, "google_play_games"));

        // Replaces any earlier buffer for this id, so paging always continues from the page most
        // recently loaded by a top, centered or more-scores request.
        scoreBuffers.put(leaderboardId, leaderboardScoreBuffer);
        return arraylist;
    }

    @Override
    public final void getCurrentPlayerScore(MRGSLeaderBoards.MRGSLeaderboard mrgsleaderboard, int timeSpan, int collection, MRGSLeaderBoards.MRGSGetScoreCallback mrgsgetscorecallback) {
        MRGSLog.function();
        getCurrentPlayerScore(mrgsleaderboard.getLeaderboardId(), timeSpan, collection, mrgsgetscorecallback);
    }

    @Override
    public final void getCurrentPlayerScore(String leaderboardId, int timeSpan, int collection, final MRGSLeaderBoards.MRGSGetScoreCallback callback) {
        MRGSLog.function();
        Preconditions.requireNonNull(leaderboardId, "leaderboardId cannot be null.");
        Preconditions.requireNonNull(callback, "MRGSGetScoreCallback cannot be null.");
        // The check reports its result asynchronously, so every later step, including the activity
        // lookup, runs inside this consumer.
        gamesImpl.checkLoggedIn((Consumer<Boolean>) loggedIn -> {
            if (!loggedIn) {
                callback.onError(leaderboardId, MRGSErrors.notLoggedIn());
                return;
            }
            // The activity is read after the sign-in check has answered, not when the method was
            // called, and is captured for the client call that follows.
            final Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(leaderboardId, MRGSErrors.noActivity());
                return;
            }
            // CurrentScoreUserCallback loads the score once the current user is known; a failed
            // user lookup reaches the caller through that object's onError.
            gamesImpl.getCurrentUser(new CurrentScoreUserCallback(GooglePlayLeaderboards.this, activity, leaderboardId, timeSpan, collection, callback));
        });
    }

    @Override
    public final void getList(final boolean forceReload, final MRGSLeaderBoards.MRGSLeaderboardListCallback callback) {
        MRGSLog.function();
        Preconditions.requireNonNull(callback, "MRGSLeaderboardListCallback cannot be null.");
        gamesImpl.checkLoggedIn((Consumer<Boolean>) loggedIn -> {
            if (!loggedIn) {
                callback.onError(MRGSErrors.notLoggedIn());
                return;
            }
            final Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(MRGSErrors.noActivity());
                return;
            }
            // forceReload is passed straight to the client, which decides whether cached metadata
            // may be returned.
            getLeaderboardsClient(activity).loadLeaderboardMetadata(forceReload).addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    callback.onError(MRGSErrors.withMessage("Couldn't get leaderboards list."));
                    return;
                }
                LeaderboardBuffer leaderboardbuffer = task.getResult().get();
                if (leaderboardbuffer == null) {
                    callback.onError(MRGSErrors.withMessage("LeaderboardBuffer is null."));
                    return;
                }
                List<MRGSLeaderBoards.MRGSLeaderboard> list = new ArrayList<>(leaderboardbuffer.getCount());
                for (int i = 0; i < leaderboardbuffer.getCount(); i++) {
                    Leaderboard leaderboard = leaderboardbuffer.get(i);
                    // freeze copies each entry out of the buffer, which keeps the wrappers usable
                    // after the buffer is released below.
                    list.add(new LeaderboardWrapper(leaderboard.freeze()));
                }
                // Release happens only after every entry has been frozen, because buffer-backed
                // entries are no longer valid once the buffer is released.
                leaderboardbuffer.release();
                callback.onSuccess(list);
            });
        });
    }

    @Override
    public final void getMoreScores(String leaderboardId, int maxResults, int pageDirection, final MRGSLeaderBoards.MRGSGetScoreListCallback callback) {
        MRGSLog.function();
        Preconditions.requireNonNull(leaderboardId, "leaderboardId cannot be null.");
        Preconditions.requireNonNull(callback, "MRGSGetScoreListCallback cannot be null.");
        gamesImpl.checkLoggedIn((Consumer<Boolean>) loggedIn -> {
            if (!loggedIn) {
                callback.onError(leaderboardId, MRGSErrors.notLoggedIn());
                return;
            }
            final Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(leaderboardId, MRGSErrors.noActivity());
                return;
            }
            // Unlike the other score queries, no timeSpan or collection is passed; the buffer
            // stored by an earlier load decides which leaderboard view is paged.
            gamesImpl.getCurrentUser(new MoreScoresUserCallback(GooglePlayLeaderboards.this, leaderboardId, callback, activity, maxResults, pageDirection));
        });
    }

    @Override
    public final void getPlayerCenteredScores(MRGSLeaderBoards.MRGSLeaderboard mrgsleaderboard, int timeSpan, int collection, int maxResults, boolean forceReload, MRGSLeaderBoards.MRGSGetScoreListCallback mrgsgetscorelistcallback) {
        MRGSLog.function();
        getPlayerCenteredScores(mrgsleaderboard.getLeaderboardId(), timeSpan, collection, maxResults, forceReload, mrgsgetscorelistcallback);
    }

    @Override
    public final void getPlayerCenteredScores(String leaderboardId, int timeSpan, int collection, int maxResults, boolean forceReload, final MRGSLeaderBoards.MRGSGetScoreListCallback callback) {
        MRGSLog.function();
        Preconditions.requireNonNull(leaderboardId, "leaderboardId cannot be null.");
        Preconditions.requireNonNull(callback, "MRGSGetScoreListCallback cannot be null.");
        gamesImpl.checkLoggedIn((Consumer<Boolean>) loggedIn -> {
            if (!loggedIn) {
                callback.onError(leaderboardId, MRGSErrors.notLoggedIn());
                return;
            }
            final Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(leaderboardId, MRGSErrors.noActivity());
                return;
            }
            // Same flow as getCurrentPlayerScore, but the loaded page goes through toScoreList, so
            // it also becomes the starting point for getMoreScores.
            gamesImpl.getCurrentUser(new CenteredScoresUserCallback(GooglePlayLeaderboards.this, activity, leaderboardId, timeSpan, collection, maxResults, forceReload, callback));
        });
    }

    @Override
    public final void getTopScores(MRGSLeaderBoards.MRGSLeaderboard mrgsleaderboard, int timeSpan, int collection, int maxResults, boolean forceReload, MRGSLeaderBoards.MRGSGetScoreListCallback mrgsgetscorelistcallback) {
        MRGSLog.function();
        getTopScores(mrgsleaderboard.getLeaderboardId(), timeSpan, collection, maxResults, forceReload, mrgsgetscorelistcallback);
    }

    @Override
    public final void getTopScores(String leaderboardId, int timeSpan, int collection, int maxResults, boolean forceReload, final MRGSLeaderBoards.MRGSGetScoreListCallback callback) {
        MRGSLog.function();
        Preconditions.requireNonNull(leaderboardId, "leaderboardId cannot be null.");
        Preconditions.requireNonNull(callback, "MRGSGetScoreListCallback cannot be null.");
        gamesImpl.checkLoggedIn((Consumer<Boolean>) loggedIn -> {
            if (!loggedIn) {
                callback.onError(leaderboardId, MRGSErrors.notLoggedIn());
                return;
            }
            final Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(leaderboardId, MRGSErrors.noActivity());
                return;
            }
            // Top scores follow the same path as centered scores; only the client call made inside
            // TopScoresUserCallback differs.
            gamesImpl.getCurrentUser(new TopScoresUserCallback(GooglePlayLeaderboards.this, activity, leaderboardId, timeSpan, collection, maxResults, forceReload, callback));
        });
    }

    @Override
    public final void show(MRGSLeaderBoards.MRGSLeaderboard mrgsleaderboard, MRGSLeaderBoards.MRGSShowLeaderboardCallback mrgsshowleaderboardcallback) {
        MRGSLog.function();
        show(mrgsleaderboard.getLeaderboardId(), mrgsshowleaderboardcallback);
    }

    @Override
    public final void show(final String leaderboardId, final MRGSLeaderBoards.MRGSShowLeaderboardCallback callback) {
        MRGSLog.function();
        Preconditions.requireNonNull(leaderboardId, "leaderboardId cannot be null.");
        Preconditions.requireNonNull(callback, "MRGSShowLeaderboardCallback cannot be null.");
        gamesImpl.checkLoggedIn((Consumer<Boolean>) loggedIn -> {
            if (!loggedIn) {
                callback.onError(leaderboardId, MRGSErrors.notLoggedIn());
                return;
            }
            final Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(leaderboardId, MRGSErrors.noActivity());
                return;
            }
            // onSuccess is reported right after the launch call, not when the screen closes. It is
            // also called if the intent was null, since startIntentForResult then returns without
            // starting anything.
            getLeaderboardsClient(activity).getLeaderboardIntent(leaderboardId).addOnSuccessListener(intent -> {
                startIntentForResult(activity, intent, 2);
                callback.onSuccess();
            }).addOnFailureListener(exception -> callback.onError(leaderboardId, MRGSErrors.withMessage((new StringBuilder()).append("GoogleGamesLeaderBoards show error: ").append(exception.getMessage()).toString())));
        });
    }

    @Override
    public final void showAll(final MRGSLeaderBoards.MRGSShowLeaderboardCallback callback) {
        MRGSLog.function();
        Preconditions.requireNonNull(callback, "MRGSShowLeaderboardCallback cannot be null.");
        gamesImpl.checkLoggedIn((Consumer<Boolean>) loggedIn -> {
            if (!loggedIn) {
                // There is no single leaderboard here, so every error in showAll is reported with
                // an empty id.
                callback.onError("", MRGSErrors.notLoggedIn());
                return;
            }

            final Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError("", MRGSErrors.noActivity());
                return;
            }

            getLeaderboardsClient(activity).getAllLeaderboardsIntent().addOnSuccessListener(intent -> {
                startIntentForResult(activity, intent, 2);
                callback.onSuccess();
            }).addOnFailureListener(exception -> callback.onError("", MRGSErrors.withMessage((new StringBuilder()).append("GoogleGamesLeaderBoards showAll error: ").append(exception.getMessage()).toString())));
        });
    }

    @Override
    public final void submitScore(MRGSLeaderBoards.MRGSLeaderboard mrgsleaderboard, long score, MRGSLeaderBoards.MRGSSubmitScoreCallback mrgssubmitscorecallback) {
        MRGSLog.function();
        submitScore(mrgsleaderboard.getLeaderboardId(), score, mrgssubmitscorecallback);
    }

    @Override
    public final void submitScore(final String leaderboardId, final long score, final MRGSLeaderBoards.MRGSSubmitScoreCallback callback) {
        MRGSLog.function();
        Preconditions.requireNonNull(leaderboardId, "leaderboardId cannot be null.");
        Preconditions.requireNonNull(callback, "MRGSSubmitScoreCallback cannot be null.");
        gamesImpl.checkLoggedIn((Consumer<Boolean>) loggedIn -> {
            if (!loggedIn) {
                callback.onError(leaderboardId, MRGSErrors.notLoggedIn());
                return;
            }
            final Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(leaderboardId, MRGSErrors.noActivity());
                return;
            }
            // The client's submitScore returns nothing to wait on, so success is reported at once
            // with the submitted id and score, without waiting for the service.
            getLeaderboardsClient(activity).submitScore(leaderboardId, score);
            callback.onSuccess(leaderboardId, score);
        });
    }

    // Logs the call and starts the intent for a result; a null intent is ignored.
    public static void startIntentForResult(Activity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        // The result for requestCode comes back through the activity's own onActivityResult;
        // nothing in this class reads it.
        activity.startActivityForResult(intent, requestCode);
    }
}
