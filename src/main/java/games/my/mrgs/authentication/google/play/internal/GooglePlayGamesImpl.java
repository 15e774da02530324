/*
 * Connects the MRGS authentication API to the Google Play Games clients: sign-in state, the
 * current player, server auth codes, avatars, saved games and game events. Each operation gets an
 * Activity from the caller or from resolveActivity, asks the GamesSignInClient whether the user is
 * authenticated, and only then calls the players, snapshot or stats client. Results return through
 * callbacks, and the user and saved-game callbacks are posted to the UI thread. Shared state is
 * the weakly held activity, the autoLoginPending flag and GooglePlayStorage, which holds the last
 * seen login result and the stored player id. Construction initializes the SDK and schedules an
 * automatic login check 350 ms later.
 */
package games.my.mrgs.authentication.google.play.internal;

import app.device.Preconditions;

import app.brarotor.IntegrationChecker;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GameStatsClient;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.playergameevent.PlayerGameEvent;
import com.google.android.gms.tasks.Tasks;

import games.my.mrgs.CredentialsStore;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.authentication.google.play.MRGSGpgResolutionPolicy;
import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesParams;
import games.my.mrgs.authentication.google.play.MRGSGpgShowSavedGamesResult;
import games.my.mrgs.authentication.google.play.MRGSRenvaRen;
import games.my.mrgs.authentication.google.play.MRGSRenvaRenMetadata;
import games.my.mrgs.authentication.google.play.MRGSRenvaRenMetadataChange;
import games.my.mrgs.authentication.google.play.internal.snapshot.GoogleSnapshotsClient;
import games.my.mrgs.authentication.google.play.internal.snapshot.SavedGameResult;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.AuthUtils;
import games.my.mrgs.authentication.internal.MRGSErrors;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import storage.StringUtils;

final class GooglePlayGamesImpl extends MRGSGooglePlayGames {
    /**
     * Read once at construction and never reassigned; AutoLoginCallback compares against the id
     * stored when this instance was created.
     */
    final String cachedUserId;

    /**
     * Weak, so the cached Activity can still be garbage-collected; resolveActivity refills it from
     * MRGService once it is cleared.
     */
    @NonNull
    private WeakReference activityRef = new WeakReference(null);
    /**
     * True until the first loadCurrentPlayer call, and getCurrentUser passes it as the force flag.
     * Example: if the startup check finds the user signed in, it loads the player and clears the
     * flag, so a later getCurrentUser passes false.
     */
    private boolean autoLoginPending = true;
    private final GoogleSnapshotsClient snapshotsClient;

    @NonNull
    private final MRGSGooglePlayGamesParams params;

    /**
     * Supplies the last known authentication result when a live check fails, and the player id
     * that cacheCredentials compares against.
     */
    @NonNull
    private final GooglePlayStorage loginStateStore;

    public GooglePlayGamesImpl(@NonNull Context context, @NonNull MRGSGooglePlayGamesParams params) {
        this.params = params;
        this.loginStateStore = new GooglePlayStorage(context);
        this.cachedUserId = this.loginStateStore.getGooglePlayUserId();
        this.snapshotsClient = new GoogleSnapshotsClient();
        // Runs before any PlayGames client is obtained, which every later call relies on.
        PlayGamesSdk.initialize(context);
        GooglePlayIntegration integration = IntegrationChecker.getModule(GooglePlayIntegration.class);
        integration.initialized();
        // The auto-login check is posted to the main looper 350 ms later rather than run in the
        // constructor. If no activity is attached by then, checkLoggedIn reports false and nothing
        // more happens.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            checkIsUserAutoLogged();
        }, 350L);
    }

    /**
     * Startup auto-login. When the user is already authenticated and MRGService has a current
     * activity, it loads the player with force and routes the result through
     * GooglePlayAuthCallback into AutoLoginCallback. No public callback hears of it when either
     * condition fails.
     */
    private void checkIsUserAutoLogged() {
        checkLoggedIn((Consumer<Boolean>) loggedIn -> {
            // Taken from MRGService directly, not from resolveActivity, so the cached weak
            // reference is neither read nor updated here.
            Activity act = MRGService.getInstance().getCurrentActivity();
            MRGSLog.d("CheckIsUserAutoLogged: " + loggedIn + "; " + act);
            if (loggedIn.booleanValue() && act != null) {
                loadCurrentPlayer(act, true, new GooglePlayAuthCallback(this, new AutoLoginCallback(this)));
            }
        });
    }

    /**
     * Fetches the current player through GooglePlayHelper and converts it with toAuthUser. A
     * failure becomes an MRGSError, with a fallback text when the exception message is null or
     * empty. It clears autoLoginPending before fetching, so every later getCurrentUser passes
     * force false.
     */
    private void loadCurrentPlayer(Activity act, boolean force, MRGSAuthentication.UserCallback callback) {
        this.autoLoginPending = false;
        PlayersClient client = PlayGames.getPlayersClient(act);
        GooglePlayHelper.fetchCurrentPlayer(client, force, (player, error) -> {
            if (error != null) {
                String message = error.getMessage();
                callback.onError(MRGSErrors.fromMessage(StringUtils.isEmpty(message) ?
                        "Couldn't retrieve current player with unknown reason." : message));
            } else {
                callback.onSuccess(GooglePlayHelper.toAuthUser(player));
            }
        });
    }

    /**
     * Returns the cached activity while it is still reachable, and only then asks MRGService for
     * the current one. A newer current activity is not picked up while the old one is still
     * referenced elsewhere. Returns null when neither exists, and the weak reference is replaced
     * even then.
     */
    @Nullable
    private Activity resolveActivity() {
        Activity activity = (Activity) this.activityRef.get();
        if (activity != null) {
            return activity;
        }
        this.activityRef = new WeakReference(MRGService.getInstance().getCurrentActivity());
        return (Activity) this.activityRef.get();
    }

    private GamesSignInClient getSignInClient(@NonNull Activity activity) {
        return PlayGames.getGamesSignInClient(activity);
    }

    /**
     * Waits at most 350 ms for the authentication task. A timeout, interruption or task failure is
     * caught and answered with the last stored result. Tasks.await rejects calls on the main
     * thread, which is why isLoggedIn sends main-thread callers to isLoggedInCached instead.
     */
    private boolean isLoggedInBlocking(@NonNull Activity activity) {
        try {
            AuthenticationResult result = Tasks.await(getSignInClient(activity).isAuthenticated(), 350L, TimeUnit.MILLISECONDS);
            this.loginStateStore.setLoggedInLastResult(result.isAuthenticated());
            return result.isAuthenticated();
        } catch (Exception e) {
            MRGSLog.d("MRGSGoogleGames isLoggedInBlock failed, cause: " + e);
            return this.loginStateStore.isLoggedInLastResult();
        }
    }

    /**
     * Counterpart of isLoggedInBlocking for the main thread, where waiting is not allowed; a
     * successful read also updates the stored result.
     */
    private boolean isLoggedInCached(@NonNull Activity activity) {
        try {
            // Reads the task's current result without waiting; an unfinished task falls back to the stored state.
            AuthenticationResult result = getSignInClient(activity).isAuthenticated().getResult();
            this.loginStateStore.setLoggedInLastResult(result.isAuthenticated());
            return result.isAuthenticated();
        } catch (Exception e) {
            MRGSLog.d("MRGSGoogleGames isLoggedInCache failed, cause: " + e);
            return this.loginStateStore.isLoggedInLastResult();
        }
    }

    /**
     * Fails at once, without starting a load, when there is no application context or the user has
     * no avatar URL. Otherwise ImageManager delivers the drawable to the listener, which converts
     * it to a Bitmap. It is reached only through getUserAvatar, which posts it to the UI thread.
     */
    private void loadAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        Context appContext = MRGService.getAppContext();
        if (appContext == null) {
            callback.onError(MRGSErrors.fromMessage("AppContext not set"));
            return;
        }
        String avatarUri = user.getAvatarUrl();
        if (StringUtils.isEmpty(avatarUri)) {
            callback.onError(MRGSErrors.fromMessage("avatar uri is empty"));
            return;
        }
        ImageManager.OnImageLoadedListener listener = (uri, drawable, isRequestedDrawable) -> {
            // A null drawable means the image could not be loaded, so an error is reported instead
            // of passing null on.
            if (drawable == null) {
                callback.onError(MRGSErrors.fromMessage("Couldn't retrieve avatar."));
                return;
            }
            callback.onSuccess(GooglePlayHelper.drawableToBitmap(drawable));
        };
        ImageManager.create(appContext).loadImage(listener, Uri.parse(avatarUri));
    }

    /**
     * Starts the sign-in flow. An authenticated result is followed by a forced player load whose
     * result reaches callback via GooglePlayAuthCallback. A completed but unauthenticated result
     * reports notLoggedIn. A task failure uses its message, or "Couldn't login." when that is null
     * or empty.
     */
    private void signInInteractive(@NonNull Activity activity, @NonNull MRGSLoginCallback callback) {
        getSignInClient(activity).signIn().addOnSuccessListener(result -> {
            if (!result.isAuthenticated()) {
                callback.onError(MRGSErrors.notLoggedIn());
            } else {
                loadCurrentPlayer(activity, true, new GooglePlayAuthCallback(this, callback));
            }
        }).addOnFailureListener(error -> {
            String message = error.getMessage();
            callback.onError(MRGSErrors.fromMessage(StringUtils.isEmpty(message) ? "Couldn't login." : message));
        });
    }

    /**
     * Asynchronous login check shared by most public methods. With no activity, the callback runs
     * at once on the caller's thread with false; otherwise it runs from the task listener. Only a
     * successful check updates the stored result. A failed check answers false without falling
     * back to the stored value, unlike the synchronous checks.
     */
    void checkLoggedIn(@NonNull Consumer<Boolean> callback) {
        Preconditions.requireNonNull(callback, "Callback cannot be null.");
        Activity act = resolveActivity();
        if (act == null) {
            MRGSLog.d("MRGSGoogleGames isLoggedIn: no activity attached!!!");
            callback.accept(false);
        } else {
            getSignInClient(act).isAuthenticated().addOnSuccessListener(result -> {
                this.loginStateStore.setLoggedInLastResult(result.isAuthenticated());
                callback.accept(result.isAuthenticated());
            }).addOnFailureListener(error -> {
                MRGSLog.d("MRGSGoogleGames isLoggedIn(callback) failed, cause: " + error);
                callback.accept(false);
            });
        }
    }

    /**
     * Merges the user and token bundles into one Bundle and saves it through CredentialsStore; on
     * a key collision, putAll lets the token value win. Only the id held by GooglePlayStorage
     * changes here, not cachedUserId.
     */
    void cacheCredentials(MRGSCredentials credentials) {
        Bundle user = AuthUtils.userToBundle("google_games", credentials.getUser());
        Bundle token = AuthUtils.tokenToBundle(credentials.getAccessToken());
        user.putAll(token);
        String savedUserId = this.loginStateStore.getGooglePlayUserId();
        // Compares against the last saved id. A missing or
        // different id wipes the "google_games" credentials and records the new id before the
        // merged bundle is saved.
        if (savedUserId == null || !savedUserId.equals(credentials.getUserId())) {
            CredentialsStore.clear("google_games");
            this.loginStateStore.setGooglePlayUserId(credentials.getUserId());
        }
        CredentialsStore.save(user);
    }

    /**
     * Requires an activity and an authenticated user, then requests a server auth code for the
     * configured client id with token refresh not forced. The auth code itself is returned as the
     * access token of an AuthToken tagged with getSocialId(). Each path passes null for one of
     * token and error.
     */
    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        Preconditions.requireNonNull(callback, "callback cannot be null.");
        // Resolved once before the asynchronous check, and this same instance is used for the
        // server-access request.
        Activity activity = resolveActivity();
        if (activity == null) {
            callback.accept(null, MRGSErrors.noActivity());
        } else {
            checkLoggedIn((Consumer<Boolean>) loggedIn -> {
                if (!loggedIn.booleanValue()) {
                    callback.accept(null, MRGSErrors.notLoggedIn());
                    return;
                }
                getSignInClient(activity).requestServerSideAccess(this.params.getClientId(), false).addOnSuccessListener(authCode -> {
                    AuthToken token = AuthToken.builder(getSocialId()).setAccessToken(authCode).build();
                    callback.accept(token, null);
                }).addOnFailureListener(error -> {
                    String message = error.getMessage();
                    callback.accept(null, MRGSErrors.fromMessage(StringUtils.isEmpty(message) ?
                            "Couldn't retrieve a server auth code." : message));
                });
            });
        }
    }

    /**
     * Each call returns a new wrapper bound to this instance.
     */
    @Override
    public MRGSAchievements getAchievements() {
        MRGSLog.function();
        return new GooglePlayAchievements(this);
    }

    /**
     * Because checkLoggedIn reports false when no activity is attached, a missing activity
     * normally surfaces as notLoggedIn. The noActivity branch covers an activity lost between the
     * two lookups. The result goes through MainThreadUserCallback so it reaches the caller on the
     * UI thread.
     */
    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        checkLoggedIn((Consumer<Boolean>) loggedIn -> {
            if (!loggedIn.booleanValue()) {
                callback.onError(MRGSErrors.notLoggedIn());
                return;
            }
            Activity activity = resolveActivity();
            if (activity == null) {
                callback.onError(MRGSErrors.noActivity());
            } else {
                loadCurrentPlayer(activity, this.autoLoginPending, new MainThreadUserCallback(this, callback));
            }
        });
    }

    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        MRGSLog.function();
        return new GooglePlayLeaderboards(this);
    }

    /**
     * Fixed identifier that tags the AuthToken built in getAccessToken.
     */
    @Override
    @NonNull
    public String getSocialId() {
        MRGSLog.function();
        return "google_play_games";
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        getUserAvatar(user, 0, 0, callback);
    }

    /**
     * Synchronous check that returns false with no activity. On the main thread it reads without
     * waiting; on other threads it blocks for up to 350 ms. Both paths fall back to the last
     * stored result when the live read fails.
     */
    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        Activity activity = resolveActivity();
        if (activity == null) {
            MRGSLog.d("MRGSGoogleGames isLoggedIn: no activity attached!!!");
            return false;
        } else if (ThreadUtils.isMainThread()) {
            return isLoggedInCached(activity);
        } else {
            return isLoggedInBlocking(activity);
        }
    }

    @Override
    public void loadAllSavedGames(@NonNull Activity activity, @NonNull BiConsumer<List<MRGSRenvaRenMetadata>, MRGSError> callback) {
        loadAllSavedGames(activity, false, callback);
    }

    /**
     * Saved-game methods share one pattern: argument checks, the asynchronous login check, then
     * the snapshot client, with every callback posted to the UI thread, including the
     * not-logged-in one. Here a signed-out user gets a null snapshot with notLoggedIn, and the
     * conflict policy goes to openSnapshot unchanged.
     */
    @Override
    public void loadSavedGame(@NonNull Activity activity, @NonNull String fileName, @NonNull MRGSGpgResolutionPolicy conflictPolicy, @NonNull BiConsumer<MRGSRenvaRen, MRGSError> callback) {
        MRGSLog.d("MRGSGooglePlayGames#loadSavedGame: " + activity + " fileName: " + fileName + " conflictPolicy: " + conflictPolicy + " callback: " + callback);
        Preconditions.requireNonNull(activity, "Activity cannot be null");
        Preconditions.requireNonNull(fileName, "fileName cannot be null");
        Preconditions.requireNonNull(conflictPolicy, "conflictPolicy cannot be null");
        Preconditions.requireNonNull(callback, "Callback cannot be null");
        // isLoggedIn(BiConsumer) always passes a null error, so only the flag is read.
        isLoggedIn((isLoggedIn, error) -> {
            if (!isLoggedIn) {
                ThreadUtils.runOnUiThread(() -> {
                    callback.accept(null, MRGSErrors.notLoggedIn());
                });
            } else {
                this.snapshotsClient.openSnapshot(activity, fileName, conflictPolicy, (snapshot, resultError) -> {
                    MRGSLog.d("MRGSGooglePlayGames#loadSavedGame result: " + snapshot + " resultError: " + resultError);
                    ThreadUtils.runOnUiThread(() -> {
                        callback.accept(snapshot, resultError);
                    });
                });
            }
        });
    }

    /**
     * Resolves to login(activity, emptyList, callback) through the permission-list overload.
     */
    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        login(Collections.emptyList(), callback);
    }

    /**
     * Does not sign out of Play Games; it only replaces the stored player id. The next
     * cacheCredentials call with an id not equal to the empty string therefore takes the clearing
     * branch. The log line points the user to system settings for signing out.
     */
    @Override
    public void logout() {
        MRGSLog.function();
        this.loginStateStore.setGooglePlayUserId("");
        MRGSLog.d("To logout: settings->Google->Settings for Google apps->Play Games->Sign in accounts");
    }

    /**
     * No login check is made; the event is recorded and an upload is requested right away.
     */
    @Override
    public void recordGameEvent(@NonNull Activity activity, @NonNull PlayerGameEvent event) {
        GameStatsClient client = PlayGames.getGameStatsClient(activity);
        MRGSLog.d("MRGSGooglePlayGamesTry to send event: " + event.getEventName());
        client.recordEvent(event);
        client.requestEventsUpload();
    }

    /**
     * Same as recordGameEvent, but the whole list is recorded in one call before a single upload
     * request.
     */
    @Override
    public void recordGameEvents(@NonNull Activity activity, @NonNull List<PlayerGameEvent> events) {
        GameStatsClient client = PlayGames.getGameStatsClient(activity);
        MRGSLog.d("MRGSGooglePlayGamesTry to send " + events.size() + " player game events");
        client.recordEvents(events);
        client.requestEventsUpload();
    }

    /**
     * A signed-out user gets false with notLoggedIn; otherwise the success flag and error from
     * saveSnapshot are forwarded as they are.
     */
    @Override
    public void saveGame(@NonNull Activity activity, @NonNull MRGSRenvaRenMetadataChange change, @NonNull BiConsumer<Boolean, MRGSError> callback) {
        MRGSLog.d("MRGSGooglePlayGames#saveGame: " + activity + " change: " + change + " callback: " + callback);
        Preconditions.requireNonNull(activity, "Activity cannot be null");
        Preconditions.requireNonNull(change, "SnapshotMetadataChange cannot be null");
        Preconditions.requireNonNull(callback, "Callback cannot be null");
        isLoggedIn((isLoggedIn, error) -> {
            if (!isLoggedIn) {
                ThreadUtils.runOnUiThread(() -> {
                    callback.accept(false, MRGSErrors.notLoggedIn());
                });
            } else {
                this.snapshotsClient.saveSnapshot(activity, change, (resultIsSuccess, resultError) -> {
                    MRGSLog.d("MRGSGooglePlayGames#saveGame result: " + resultIsSuccess + " resultError: " + resultError);
                    ThreadUtils.runOnUiThread(() -> {
                        callback.accept(resultIsSuccess, resultError);
                    });
                });
            }
        });
    }

    /**
     * The listener is ignored; only a log line is written.
     */
    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener onExternalLogoutListener) {
        MRGSLog.function();
        MRGSLog.d("MRGSGoogleGames#setOnExternalLogoutListener not supported.");
    }

    /**
     * A signed-out user gets a failed SavedGameResult rather than no call, so the not-logged-in
     * path still delivers a result object.
     */
    @Override
    public void showSavedGames(@NonNull Activity activity, @NonNull MRGSGpgShowSavedGamesParams params, @NonNull Consumer<MRGSGpgShowSavedGamesResult> callback) {
        MRGSLog.d("MRGSGooglePlayGames#showSavedGames: " + activity + " params: " + params + " callback: " + callback);
        Preconditions.requireNonNull(activity, "Activity cannot be null");
        Preconditions.requireNonNull(params, "Params cannot be null");
        Preconditions.requireNonNull(callback, "Callback cannot be null");
        isLoggedIn((isLoggedIn, error) -> {
            if (!isLoggedIn) {
                ThreadUtils.runOnUiThread(() -> {
                    callback.accept(SavedGameResult.failed(MRGSErrors.notLoggedIn()));
                });
            } else {
                this.snapshotsClient.showSavedGames(activity, params, result -> {
                    MRGSLog.d("MRGSGooglePlayGames#showSavedGames result: " + result);
                    ThreadUtils.runOnUiThread(() -> {
                        callback.accept(result);
                    });
                });
            }
        });
    }

    /**
     * Checks arguments, then posts loadAvatar to the UI thread, so both its early errors and the
     * image request start there.
     */
    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        Preconditions.requireNonNull(user, "MRGSUser cannot be null");
        Preconditions.requireNonNull(callback, "MRGSAvatarCallback cannot be null");
        ThreadUtils.runOnUiThread(() -> {
            loadAvatar(user, callback);
        });
    }

    /**
     * forceReload is passed straight to loadSnapshots. A signed-out user gets an empty list, not
     * null, together with notLoggedIn.
     */
    @Override
    public void loadAllSavedGames(@NonNull Activity activity, boolean forceReload, @NonNull BiConsumer<List<MRGSRenvaRenMetadata>, MRGSError> callback) {
        MRGSLog.d("MRGSGooglePlayGames#loadAllSavedGames: " + activity + " forceReload: " + forceReload + " callback: " + callback);
        Preconditions.requireNonNull(activity, "Activity cannot be null");
        Preconditions.requireNonNull(callback, "Callback cannot be null");
        isLoggedIn((isLoggedIn, error) -> {
            if (!isLoggedIn) {
                ThreadUtils.runOnUiThread(() -> {
                    callback.accept(Collections.emptyList(), MRGSErrors.notLoggedIn());
                });
            } else {
                this.snapshotsClient.loadSnapshots(activity, forceReload, (snapshots, resultError) -> {
                    MRGSLog.d("MRGSGooglePlayGames#loadAllSavedGames result size: " + snapshots.size() + " resultError: " + resultError);
                    ThreadUtils.runOnUiThread(() -> {
                        callback.accept(snapshots, resultError);
                    });
                });
            }
        });
    }

    /**
     * Reports noActivity when none can be resolved; otherwise it hands the resolved activity to
     * the activity overload.
     */
    @Override
    public void login(List<String> permissions, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        Activity activity = resolveActivity();
        if (activity == null) {
            callback.onError(MRGSErrors.noActivity());
        } else {
            login(activity, permissions, callback);
        }
    }

    /**
     * Adapts checkLoggedIn to the BiConsumer form. A failed check also arrives as false with a
     * null error.
     */
    @Override
    public void isLoggedIn(@NonNull BiConsumer<Boolean, MRGSError> callback) {
        checkLoggedIn((Consumer<Boolean>) loggedIn -> {
            callback.accept(loggedIn, null);
        });
    }

    @Override
    public void login(@NonNull Activity activity, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        login(activity, Collections.emptyList(), callback);
    }

    /**
     * An already authenticated user skips the sign-in UI and goes straight to a forced player
     * load; otherwise signInInteractive runs. On success, the player result reaches callback
     * through GooglePlayAuthCallback on either path.
     */
    @Override
    public void login(@NonNull Activity activity, List<String> permissions, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        getSignInClient(activity).isAuthenticated().addOnSuccessListener(result -> {
            if (result.isAuthenticated()) {
                loadCurrentPlayer(activity, true, new GooglePlayAuthCallback(this, callback));
            } else {
                signInInteractive(activity, callback);
            }
        }).addOnFailureListener(error -> {
            String message = error.getMessage();
            callback.onError(MRGSErrors.fromMessage(StringUtils.isEmpty(message) ? "Couldn't login." : message));
        });
    }
}
