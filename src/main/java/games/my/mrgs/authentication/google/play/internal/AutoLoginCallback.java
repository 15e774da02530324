/*
 * Receives the outcome of the startup auto-login player load that GooglePlayGamesImpl starts. A
 * failure is only logged. A success whose user id differs from the player id read when that
 * instance was built clears the "google_games" credentials.
 */
package games.my.mrgs.authentication.google.play.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.CredentialsStore;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;

class AutoLoginCallback implements MRGSLoginCallback {

    @NonNull
    final GooglePlayGamesImpl gamesImpl;

    AutoLoginCallback(@NonNull GooglePlayGamesImpl gamesImpl) {
        this.gamesImpl = gamesImpl;
    }

    @Override
    public void onError(MRGSError error) {
        MRGSLog.d("The user is logged in, but it was not possible to get information about him");
    }

    @Override
    public void onSuccess(MRGSCredentials credentials) {
        // A null stored id counts as a mismatch, so an auto-login with no stored id also clears.
        if (this.gamesImpl.cachedUserId == null || !this.gamesImpl.cachedUserId.equals(credentials.getUserId())) {
            CredentialsStore.clear("google_games");
            MRGSLog.d("CheckIsUserAutoLogged send onLogin().");
        }
    }
}
