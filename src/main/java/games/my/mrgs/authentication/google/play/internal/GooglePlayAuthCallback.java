/*
 * Turns a found user into a login result by requesting an access token, building credentials from
 * the user and the token, caching them and then reporting them. Errors from either stage reach the
 * login callback through onError, and both paths post to the UI thread.
 */
package games.my.mrgs.authentication.google.play.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.InternalCredentials;
import games.my.mrgs.internal.utils.ThreadUtils;

final class GooglePlayAuthCallback
        implements MRGSAuthentication.UserCallback {

    @NonNull
    private final GooglePlayGamesImpl gamesImpl;
    @NonNull
    private final MRGSLoginCallback loginCallback;

    GooglePlayAuthCallback(@NonNull GooglePlayGamesImpl gamesImpl,
                           @NonNull MRGSLoginCallback loginCallback) {
        this.gamesImpl = gamesImpl;
        this.loginCallback = loginCallback;
    }

    @Override
    public void onError(final MRGSError e) {
        ThreadUtils.runOnUiThread(() -> loginCallback.onError(e));
    }

    @Override
    public void onSuccess(final MRGSUser user) {
        // The user is captured here and combined with the token only when this asynchronous result
        // arrives.
        gamesImpl.getAccessToken((accessToken, e) -> {
            if (e != null) {
                onError(e);
                return;
            }

            final InternalCredentials credentials = new InternalCredentials(gamesImpl.getSocialId());
            credentials.setUserId(user.getUserId());
            credentials.setUser(user);
            credentials.setAccessToken(accessToken);
            // Caching comes before the UI post, so the cache already holds these credentials when
            // loginCallback.onSuccess runs.
            gamesImpl.cacheCredentials(credentials);

            ThreadUtils.runOnUiThread(() -> loginCallback.onSuccess(credentials));
        });
    }
}
