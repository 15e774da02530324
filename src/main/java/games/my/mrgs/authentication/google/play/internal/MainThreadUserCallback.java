/*
 * Wraps a user callback so that getCurrentUser results are logged and then reach the caller on the
 * UI thread, whatever thread the player fetch reports on. It also holds the GooglePlayGamesImpl
 * instance beside the wrapped callback.
 */
package games.my.mrgs.authentication.google.play.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.internal.utils.ThreadUtils;

class MainThreadUserCallback implements MRGSAuthentication.UserCallback {

    @NonNull
    final MRGSAuthentication.UserCallback callback;

    @NonNull
    final GooglePlayGamesImpl gamesImpl;

    MainThreadUserCallback(@NonNull GooglePlayGamesImpl gamesImpl, @NonNull MRGSAuthentication.UserCallback callback) {
        this.gamesImpl = gamesImpl;
        this.callback = callback;
    }

    @Override
    public void onError(MRGSError error) {
        MRGSLog.d("MRGSGooglePlayGames#getCurrentUser: " + error);
        // The error is posted unchanged; the wrapped callback is never called directly on the
        // current thread.
        ThreadUtils.runOnUiThread(() -> {
            this.callback.onError(error);
        });
    }

    @Override
    public void onSuccess(MRGSUser user) {
        MRGSLog.d("MRGSGooglePlayGames#getCurrentUser: " + user);
        ThreadUtils.runOnUiThread(() -> {
            this.callback.onSuccess(user);
        });
    }
}
