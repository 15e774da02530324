/*
 * Exchanges a refresh token for a new access token with one POST request and reports the outcome
 * to a login callback. The constructor fixes the URL. login then moves the work to a background
 * thread, where fetchResponse runs the request through createClient and screens the body with
 * parseResponse. The result is a pair holding either the raw body or an error. login reads the
 * token fields from the body, builds credentials and lets saveUser attach any user profile before
 * calling the callback.
 */
package app.auth;

import static java.net.HttpURLConnection.HTTP_OK;

import android.util.Pair;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUtils;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.InternalCredentials;
import games.my.mrgs.authentication.internal.MRGSErrors;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSJson;

import storage.StringUtils;
import users.FindResult;

public class RefreshTokenRequest {

    @NonNull
    private final String url;

    /**
     * The query keeps a fixed order after pub/mygamesauth.php on the configured base URL: mrgs_id,
     * refresh_token, then &dev_env=1 only when isDebug is true, and last &host= plus host.
     */
    public RefreshTokenRequest(@NonNull final String mrgsId,
                               @NonNull final String refreshToken,
                               @NonNull final String host,
                               final boolean isDebug) {
        final MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        final String devEnv = isDebug ? "&dev_env=1" : "";
        url = String.format("%spub/mygamesauth.php?mrgs_id=%s&refresh_token=%s%s%s",
                service.getHostConfig().getBaseUrl(), mrgsId, refreshToken, devEnv,
                "&host=" + host);
    }

    /**
     * Returns an error only when the body parses to a map with an error key. A body that is not a
     * JSON object yields empty, so fetchResponse treats it as success and login later rejects it
     * for lacking tokens.
     */
    @NonNull
    private FindResult parseResponse(@NonNull final String json) {
        MRGSMap result = MRGSJson.mapWithString(json);
        if (result != null && result.containsKey("error")) {
            final String errorMessage = (String) result.get("error");
            return FindResult.of(MRGSErrors.error(errorMessage));
        }
        return FindResult.empty();
    }

    @NonNull
    private MRGSRestClient createClient() {
        final HostProvider hp = HostProvider.getInstance();
        final MRGSRestClient client = new MRGSRestClient(url, null, hp);
        client.setConnectTimeout(30 * 1000);
        client.setReadTimeout(30 * 1000);
        return client;
    }

    /**
     * Each branch fills exactly one slot of the pair. The first slot gets a non-empty body. The
     * second gets an error for no reachability, an empty body, an error field, a timeout, any
     * other status code or a thrown exception. login relies on this to call the callback once.
     */
    @NonNull
    private Pair fetchResponse() {
        final MRGSDevice mrgsDevice = MRGSDevice.getInstance();
        Pair res;
        if (mrgsDevice.getReachability() > 0) {
            try {
                final MRGSRestClient client = createClient();
                client.execute(MRGSRestClient.RequestMethod.POST);
                final int responseCode = client.getResponseCode();

                if (responseCode == HTTP_OK) {
                    final String response = client.getResponseBody();
                    if (StringUtils.isEmpty(response)) {
                        res = new Pair(null, MRGSErrors.error("Data is empty"));
                    } else {
                        final FindResult result = parseResponse(response);
                        if (result.isPresent()) {
                            res = new Pair(null, result.get());
                        } else {
                            res = new Pair(response, null);
                        }
                    }
                } else if (client.isTimeout()) {
                    res = new Pair(null, MRGSErrors.error("Request timed out."));
                } else {
                    res = new Pair(null, new MRGSError(responseCode, "HTTP Response error"));
                }
            } catch (Throwable e) {
                res = new Pair(null, MRGSErrors.error(e.getMessage()));
            }
        } else {
            res = new Pair(null, MRGSErrors.error("No network connection."));
        }

        return res;
    }

    /**
     * A missing or empty user map leaves the credentials without a user; the cast holds because
     * login passes an InternalCredentials.
     */
    private void saveUser(@NonNull final MRGSCredentials creds,
                          @NonNull final MRGSMap result) {

        final MRGSMap userMap = result.get("user", new MRGSMap());

        if (userMap != null && !userMap.isEmpty()) {
            final MRGSUser user = UserParser.parseUser(userMap);
            ((InternalCredentials) creds).setUser(user);
        }
    }

    public void login(@NonNull final MRGSLoginCallback callback) {
        ThreadUtils.invokeInBackground(() -> {
            final Pair response = fetchResponse();
            if (!StringUtils.isEmpty((CharSequence) response.first)) {
                MRGSMap result = MRGSJson.mapWithString((String) response.first);
                if (result == null) {
                    result = new MRGSMap();
                }
                // A body without these fields, or one that failed to parse and became an empty
                // map, falls to the error branch below.
                final String accessToken = result.get("access_token", "");
                final String refreshToken = result.get("refresh_token", "");
                final int expiresIn = (int) result.get("expires_in", 0);

                if (StringUtils.isNotEmpty(accessToken) && StringUtils.isNotEmpty(refreshToken) && expiresIn > 0) {
                    // The refresh token is kept as the token secret. The expiry is the current
                    // time in seconds plus expires_in, so expires_in 3600 gives an hour from now.
                    final AuthToken token = AuthToken.builder("mygames")
                            .setAccessToken(accessToken)
                            .setTokenSecret(refreshToken)
                            .setExpirationDate(MRGSUtils.currentTimeSeconds() + expiresIn)
                            .build();

                    final InternalCredentials cred = new InternalCredentials("mygames");
                    cred.setAccessToken(token);
                    saveUser(cred, result);
                    callback.onSuccess(cred);
                } else {
                    callback.onError(MRGSErrors.error("Can not obtain token"));
                }
            }
            // Reached with an error only when the first slot was empty, since fetchResponse never
            // fills both.
            if (response.second != null) {
                callback.onError((MRGSError) response.second);
            }
        });
    }
}
