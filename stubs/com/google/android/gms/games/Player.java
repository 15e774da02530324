// Stand-in for Play Games Services v2 (not served): a player of the account.
package com.google.android.gms.games;

import android.net.Uri;

public class Player {
    private final String playerId;
    private final String displayName;
    private final Uri hiResImageUri;

    public Player(String playerId, String displayName, Uri hiResImageUri) {
        this.playerId = playerId;
        this.displayName = displayName;
        this.hiResImageUri = hiResImageUri;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getIconImageUri() {
        return hiResImageUri;
    }

    public Uri getHiResImageUri() {
        return hiResImageUri;
    }
}
