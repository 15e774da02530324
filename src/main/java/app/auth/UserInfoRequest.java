/*
 * Fetches the profile of a user, identified by id and access token, and hands it to a user
 * callback. fetchUser runs on a background thread, where fetchResponse posts to the URL fixed in
 * the constructor. It returns a pair holding either the raw body or an error, and parseResponse
 * turns a body with an error key into an error. The user map of a successful body is converted by
 * UserParser.
 */
package app.auth;

import static java.net.HttpURLConnection.HTTP_OK;

import android.util.Pair;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.internal.MRGSErrors;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSJson;

import storage.StringUtils;
import users.FindResult;

public class UserInfoRequest {
    @NonNull
    private final String url;

    /**
     * Same endpoint as the refresh request, but it sends access_token; dev_env=1 is appended only
     * when isDebug is true, and host always comes last.
     */
    public UserInfoRequest(@NonNull final String id,
                           @NonNull final String accessToken,
                           @NonNull final String host,
                           final boolean isDebug) {
        final MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();

        final String devEnv = isDebug ? "&dev_env=1" : "";
        url = String.format("%spub/mygamesauth.php?mrgs_id=%s&access_token=%s%s%s",
                service.getHostConfig().getBaseUrl(), id, accessToken, devEnv,
                "&host=" + host);
    }

    /**
     * A body that does not parse to a JSON object yields empty here and is rejected later by
     * fetchUser for lacking a user map.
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
     * Exactly one pair slot is set. The body is returned when the status is 200 and the body is
     * non-empty with no error key. Otherwise an error describes no reachability, empty data, the
     * server's error text, a timeout, the status code or a caught throwable's message.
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

    public void fetchUser(@NonNull final MRGSAuthentication.UserCallback callback) {
        ThreadUtils.invokeInBackground(() -> {
            final Pair response = fetchResponse();
            if (!StringUtils.isEmpty((CharSequence) response.first)) {
                MRGSMap result = MRGSJson.mapWithString((String) response.first);
                if (result == null) {
                    result = new MRGSMap();
                }
                // An absent or empty user map, including one from an unparsable body, leads to the
                // error callback.
                final MRGSMap userMap = result.get("user", new MRGSMap());

                if (userMap != null && !userMap.isEmpty()) {
                    callback.onSuccess(UserParser.parseUser(userMap));
                } else {
                    callback.onError(MRGSErrors.error("Can not get user info from request"));
                }
            }

            // Since the pair never holds both a body and an error, the callback is called once per
            // fetch.
            if (response.second != null) {
                callback.onError((MRGSError) response.second);
            }
        });
    }
}
