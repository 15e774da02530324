// Stand-in for Play Games Services v2 (not served): the device's Play Games account, which the test or the
// launcher registers: its player, the game's achievements, leaderboards and saved games, kept in memory and
// changed by the clients' calls.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.playergameevent.PlayerGameEvent;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PlayGamesAccount {
    /** The account's player; null when the device has no Play Games account. */
    public static volatile Player player;
    /** Whether the game is signed in; sign-in sets it once the account's player exists. */
    public static volatile boolean signedIn;
    public static final Map<String, Achievement> achievements = new ConcurrentHashMap<>();
    public static final Map<String, Leaderboard> leaderboards = new ConcurrentHashMap<>();
    /** Committed saved games by unique name. */
    public static final Map<String, Snapshot> snapshots = new ConcurrentHashMap<>();
    public static final List<PlayerGameEvent> recordedEvents = new CopyOnWriteArrayList<>();
    public static final List<PlayerGameEvent> uploadedEvents = new CopyOnWriteArrayList<>();
    /** Server auth codes handed out, each with the client id it was asked for. */
    public static final Map<String, String> serverAuthCodes = new ConcurrentHashMap<>();
    static volatile boolean initialized;

    private PlayGamesAccount() {
    }

    public static void reset() {
        player = null;
        signedIn = false;
        achievements.clear();
        leaderboards.clear();
        snapshots.clear();
        recordedEvents.clear();
        uploadedEvents.clear();
        serverAuthCodes.clear();
    }

    static <T> Task<T> signedIn(java.util.concurrent.Callable<T> call) {
        if (!signedIn || player == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        try {
            return Tasks.forResult(call.call());
        } catch (ApiException e) {
            return Tasks.forException(e);
        } catch (Exception e) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR, e.getMessage())));
        }
    }

    static ApiException notFound(String what) {
        return new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, what + " not found"));
    }
}
