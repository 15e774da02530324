// Stand-in for Play Games Services v2 (not served): game-stats events, recorded and then uploaded.
package com.google.android.gms.games;

import com.google.android.gms.games.playergameevent.PlayerGameEvent;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class GameStatsClient {
    GameStatsClient() {
    }

    public Task<Void> recordEvent(PlayerGameEvent event) {
        PlayGamesAccount.recordedEvents.add(event);
        return Tasks.forResult(null);
    }

    public Task<Void> recordEvents(List<PlayerGameEvent> events) {
        PlayGamesAccount.recordedEvents.addAll(events);
        return Tasks.forResult(null);
    }

    /** Uploads what is recorded when a player is signed in. */
    public Task<Void> requestEventsUpload() {
        return PlayGamesAccount.signedIn(() -> {
            List<PlayerGameEvent> pending = new ArrayList<>(PlayGamesAccount.recordedEvents);
            PlayGamesAccount.recordedEvents.removeAll(pending);
            PlayGamesAccount.uploadedEvents.addAll(pending);
            return null;
        });
    }
}
