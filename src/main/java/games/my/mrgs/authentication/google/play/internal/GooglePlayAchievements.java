/*
 * Implements MRGS achievement operations on top of the Play Games achievements client. Every
 * public operation follows the same path. It checks its arguments, asks the shared
 * GooglePlayGamesImpl whether the user is authorized, gets the current activity from MRGService,
 * then calls the client and reports through the caller's callback. Each failing step reports one
 * error and stops, so a callback gets one outcome per call. The overloads that take an
 * MRGSAchievement only read its id and hand off to the string versions.
 */
package games.my.mrgs.authentication.google.play.internal;

import app.device.Preconditions;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.internal.AuthErrors;

import java.util.ArrayList;
import java.util.List;

/*package*/ final class GooglePlayAchievements implements MRGSAchievements {

    /**
     * Shared with the rest of the Play Games integration; here it is used only for its
     * asynchronous authorization check.
     */
    private final GooglePlayGamesImpl gamesImpl;

    GooglePlayAchievements(GooglePlayGamesImpl gamesImpl) {
        this.gamesImpl = gamesImpl;
    }

    /**
     * A client is obtained on every call from the activity passed in rather than cached, so each
     * operation uses the activity in front at that moment.
     */
    private AchievementsClient getAchievementsClient(Activity activity) {
        return PlayGames.getAchievementsClient(activity);
    }

    // Starts the activity only when an intent was actually supplied.
    public static void startActivityForResultSafely(Activity activity, Intent intent, int requestCode) {
        // The log line is written before the null check, so it appears even when no activity is
        // started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void getList(boolean useCache, MRGSAchievementListCallback callback) {
        MRGSLog.function();
        Preconditions.requireNonNull(callback, "MRGSShowAchievementsCallback cannot be null");

        // Authorization is checked asynchronously and everything below runs inside its callback,
        // so getList returns before any result is delivered.
        gamesImpl.checkLoggedIn(result -> {
            if (!result) {
                callback.onError(AuthErrors.notAuthorized());
                return;
            }

            // The activity is looked up only after authorization succeeds, because the client
            // cannot be created without one.
            final Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(AuthErrors.noActivity());
                return;
            }

            // The client takes forceReload, the opposite of useCache: with the cache allowed no
            // fresh data is requested.
            getAchievementsClient(activity)
                    .load(!useCache)
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            callback.onError(AuthErrors.fromMessage("Couldn't get achievements."));
                            return;
                        }

                        // The task result wraps the buffer, and a missing buffer is reported as an
                        // error rather than as an empty list.
                        final AchievementBuffer achievementBuffer = task.getResult().get();
                        if (achievementBuffer == null) {
                            callback.onError(AuthErrors.fromMessage("AchievementBuffer is null."));
                            return;
                        }

                        // Each buffer entry is wrapped as it is read, giving one
                        // GooglePlayAchievement per entry; an empty buffer passes an empty list to
                        // onSuccess.
                        final List<MRGSAchievement> achievements = new ArrayList<>(achievementBuffer.getCount());
                        for (int i = 0; i < achievementBuffer.getCount(); i++) {
                            final Achievement achievement = achievementBuffer.get(i).freeze();
                            achievements.add(new GooglePlayAchievement(achievement));
                        }
                        achievementBuffer.release();

                        callback.onSuccess(achievements);
                    });
        });
    }

    @Override
    public void increment(MRGSAchievement achievement, int number, MRGSAchievementCallback callback) {
        MRGSLog.function();
        // A null achievement fails here with a NullPointerException before any argument check,
        // because its id is read first.
        increment(achievement.getAchievementId(), number, callback);
    }

    @Override
    public void increment(String achievementId, int number, MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.requireNonNull(achievementId, "achievementId cannot be null.");
        // These null checks throw at once on the calling thread, before authorization starts and
        // before any callback.
        Preconditions.requireNonNull(callback, "MRGSAchievementCallback cannot be null.");

        gamesImpl.checkLoggedIn(result -> {
            if (!result) {
                callback.onError(achievementId, AuthErrors.notAuthorized());
                return;
            }

            final Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(achievementId, AuthErrors.noActivity());
                return;
            }

            // increment returns no task to wait on, so onSuccess is sent as soon as the request is
            // issued and does not confirm that it was applied.
            getAchievementsClient(activity).increment(achievementId, number);
            callback.onSuccess(achievementId);
        });
    }

    @Override
    public void reveal(MRGSAchievement achievement, MRGSAchievementCallback callback) {
        MRGSLog.function();
        reveal(achievement.getAchievementId(), callback);
    }

    @Override
    public void reveal(String achievementId, MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.requireNonNull(achievementId, "achievementId cannot be null.");
        Preconditions.requireNonNull(callback, "MRGSAchievementCallback cannot be null.");

        gamesImpl.checkLoggedIn(result -> {
            if (!result) {
                callback.onError(achievementId, AuthErrors.notAuthorized());
                return;
            }

            final Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(achievementId, AuthErrors.noActivity());
                return;
            }

            // revealImmediate returns a task, so unlike increment and unlock this path waits for
            // completion before reporting.
            getAchievementsClient(activity)
                    .revealImmediate(achievementId)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            callback.onSuccess(achievementId);
                        } else {
                            // Every failure is reported with this fixed message; the task's
                            // exception is not passed on.
                            callback.onError(achievementId, AuthErrors.fromMessage("Can not reveal achievement"));
                        }
                    });
        });
    }

    @Override
    public void setSteps(MRGSAchievement achievement, int steps, MRGSAchievementCallback callback) {
        MRGSLog.function();
        setSteps(achievement.getAchievementId(), steps, callback);
    }

    @Override
    public void setSteps(String achievementId, int steps, MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.requireNonNull(achievementId, "achievementId cannot be null.");
        Preconditions.requireNonNull(callback, "MRGSAchievementCallback cannot be null.");

        gamesImpl.checkLoggedIn(result -> {
            if (!result) {
                callback.onError(achievementId, AuthErrors.notAuthorized());
                return;
            }

            final Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(achievementId, AuthErrors.noActivity());
                return;
            }

            // steps is passed to the client unchanged, and the outcome is reported only after the
            // task finishes.
            getAchievementsClient(activity)
                    .setStepsImmediate(achievementId, steps)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            callback.onSuccess(achievementId);
                        } else {
                            callback.onError(achievementId, AuthErrors.fromMessage("Couldn't set achievement step."));
                        }
                    });
        });
    }

    @Override
    public void showAll(MRGSShowAchievementsCallback callback) {
        MRGSLog.function();
        Preconditions.requireNonNull(callback, "MRGSShowAchievementsCallback cannot be null");

        gamesImpl.checkLoggedIn(result -> {
            if (!result) {
                callback.onError(AuthErrors.notAuthorized());
                return;
            }

            final Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(AuthErrors.noActivity());
                return;
            }

            // Only the intent is fetched asynchronously; the achievements screen itself is
            // launched in the success listener.
            getAchievementsClient(activity)
                    .getAchievementsIntent()
                    .addOnSuccessListener(intent -> {
                        // 9003 is the request code the screen's result carries back to the
                        // activity. onSuccess fires once the launch is attempted, not when the
                        // user closes the screen.
                        startActivityForResultSafely(activity, intent, 9003);
                        callback.onSuccess();
                    }).addOnFailureListener(e -> callback.onError(AuthErrors.fromMessage("GoogleGamesAchievements showAll error: " + e.getMessage())));
        });
    }

    @Override
    public void unlock(MRGSAchievement achievement, MRGSAchievementCallback callback) {
        MRGSLog.function();
        unlock(achievement.getAchievementId(), callback);
    }

    @Override
    public void unlock(String achievementId, MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.requireNonNull(achievementId, "achievementId cannot be null.");
        Preconditions.requireNonNull(callback, "MRGSAchievementCallback cannot be null.");

        gamesImpl.checkLoggedIn(result -> {
            if (!result) {
                callback.onError(achievementId, AuthErrors.notAuthorized());
                return;
            }

            final Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(achievementId, AuthErrors.noActivity());
                return;
            }

            // Like increment, unlock is not awaited, so success is reported right after the
            // request is issued.
            getAchievementsClient(activity).unlock(achievementId);

            callback.onSuccess(achievementId);
        });
    }
}
