// Stand-in for Play Games Services v2 (not served): the signed-in player.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public class PlayersClient {
    PlayersClient() {
    }

    public Task<Player> getCurrentPlayer() {
        return PlayGamesAccount.signedIn(() -> PlayGamesAccount.player);
    }

    public Task<AnnotatedData<Player>> getCurrentPlayer(boolean forceReload) {
        return PlayGamesAccount.signedIn(() -> new AnnotatedData<>(PlayGamesAccount.player, false));
    }
}
