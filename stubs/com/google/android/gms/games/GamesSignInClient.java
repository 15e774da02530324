// Stand-in for Play Games Services v2 (not served): sign-in against the device's account; signIn plays the user
// choosing the account, so it succeeds when the device has a player.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class GamesSignInClient {
    GamesSignInClient() {
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(PlayGamesAccount.signedIn && PlayGamesAccount.player != null));
    }

    public Task<AuthenticationResult> signIn() {
        if (PlayGamesAccount.player != null) {
            PlayGamesAccount.signedIn = true;
        }
        return isAuthenticated();
    }

    /** A new one-time server auth code for the web client id. */
    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        return PlayGamesAccount.signedIn(() -> {
            String code = "4/" + UUID.randomUUID();
            PlayGamesAccount.serverAuthCodes.put(code, serverClientId);
            return code;
        });
    }
}
