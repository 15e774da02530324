// Stand-in for Play Games Services v2 (not served): a game-stats event.
package com.google.android.gms.games.playergameevent;

public class PlayerGameEvent {
    private final String eventName;

    public PlayerGameEvent(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }
}
