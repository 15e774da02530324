package games.my.mrgs.authentication.google.play;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.games.playergameevent.PlayerGameEvent;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSGames;
import games.my.mrgs.authentication.google.play.internal.GooglePlayGamesWrapper;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;

/**
 * Entry point for Google Play Games. getInstance() always yields a GooglePlayGamesWrapper, created
 * lazily on first use and then shared for the rest of the process.
 */
public abstract class MRGSGooglePlayGames implements MRGSAuthentication, MRGSGames {

    /**
     * Every implementation shown reports this value from getSocialId(), including the placeholder
     * one.
     */
    public static final String SOCIAL_ID = "google_play_games";

    /**
     * Must stay volatile for the double-checked locking in getInstance(). Without it, another
     * thread could see a non-null reference before the wrapper's constructor has finished.
     */
    private static volatile MRGSGooglePlayGames instance;

    /**
     * Protected so instances come only from subclasses such as the wrapper and the placeholder
     * implementation.
     */
    protected MRGSGooglePlayGames() {}

    @NonNull
    public static MRGSGooglePlayGames getInstance() {
        // The field is copied to a local so the common path reads the volatile field once and
        // returns without locking.
        MRGSGooglePlayGames i = instance;
        if (i == null) {
            synchronized (MRGSGooglePlayGames.class) {
                // The field is read again under the lock because another thread may have created
                // the instance between the first check and acquiring the lock. Skipping this could
                // create two wrappers.
                i = instance;
                if (i == null) {
                    i = new GooglePlayGamesWrapper();
                    instance = i;
                }
            }
        }
        return i;
    }

    /**
     * Show Saved Games UI. The result of the selection will be passed to the callback.
     *
     * @param activity the activity that will be used to show the UI
     * @param params   options used for showing the saved games UI
     * @param callback callback that will receive the selection result
     */
    public abstract void showSavedGames(@NonNull Activity activity,
                                        @NonNull MRGSGpgShowSavedGamesParams params,
                                        @NonNull Consumer<MRGSGpgShowSavedGamesResult> callback);

    /**
     * Load the list of metadata for all GPG Snapshots associated with the current user.
     *
     * @param activity the activity used for the request
     * @param callback callback that will receive the list of metadata for all snapshots associated
     *                 with the user
     */
    public abstract void loadAllSavedGames(
            @NonNull Activity activity,
            @NonNull BiConsumer<List<MRGSRenvaRenMetadata>, MRGSError> callback);

    /**
     * Load the list of metadata for all GPG Snapshots associated with the current user.
     *
     * @param activity     the activity used for the request
     * @param forceReload  whether fresh data should be fetched instead of cached data
     * @param callback     callback that will receive the list of metadata for all snapshots
     *                     associated
     *                     with the user
     */
    public abstract void loadAllSavedGames(
            @NonNull Activity activity,
            boolean forceReload,
            @NonNull BiConsumer<List<MRGSRenvaRenMetadata>, MRGSError> callback);

    /**
     * Load a single snapshot.
     *
     * @param activity          the activity used for the request
     * @param uniqueName        the unique name of the snapshot to load
     * @param resolutionPolicy  conflict resolution policy in case of multiple snapshots having
     *                          same unique name
     * @param callback          callback that will receive the requested snapshot
     */
    public abstract void loadSavedGame(@NonNull Activity activity,
                                       @NonNull String uniqueName,
                                       @NonNull MRGSGpgResolutionPolicy resolutionPolicy,
                                       @NonNull BiConsumer<MRGSRenvaRen, MRGSError> callback);

    /**
     * Save a snapshot described by the given change.
     *
     * @param activity          the activity used for the request
     * @param snapshotChange    the metadata of the snapshot to be written
     * @param callback          callback that will receive the operation result
     */
    public abstract void saveGame(@NonNull Activity activity,
                                  @NonNull MRGSRenvaRenMetadataChange snapshotChange,
                                  @NonNull BiConsumer<Boolean, MRGSError> callback);

    /**
     * Write a player game event.
     *
     * @param activity   the activity used for the request
     * @param playerGameEvents player game event to write
     */
    public abstract void recordGameEvent(
            @NonNull Activity activity,
            @NonNull PlayerGameEvent playerGameEvents);

    /**
     * Write player game events.
     *
     * @param activity   the activity used for the request
     * @param playerGameEvents player game events to write
     */
    public abstract void recordGameEvents(
            @NonNull Activity activity,
            @NonNull List<PlayerGameEvent> playerGameEvents);
}
