package app.auth;

import static java.net.HttpURLConnection.HTTP_OK;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.a_2;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.b_2;
import games.my.mrgs.authentication.internal.f_2;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.internal.W_2;
import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSJson;

import storage.Pair2;
import storage.StringUtils;
import users.FindResult;

public class RefreshTokenRequest {

    @NonNull
    private final String url;

    public RefreshTokenRequest(@NonNull final String mrgsId,
                               @NonNull final String refreshToken,
                               @NonNull final String host,
                               final boolean isDebug) {
        final W_2 service = (W_2) MRGService.getInstance();
        final String devEnv = isDebug ? "&dev_env=1" : "";
        // The URL is fixed at construction; dev_env=1 is added only in debug, and host always
        // comes last.
        url = String.format("%spub/mygamesauth.php?mrgs_id=%s&refresh_token=%s%s%s",
                service.r().k(), mrgsId, refreshToken, devEnv,
                "&host=" + host);
    }

    @NonNull
    private FindResult parseResponse(@NonNull final String json) {
        MRGSMap result = MRGSJson.mapWithString(json);
        // A 200 response whose JSON has an "error" key is a failure; text that does not parse as
        // JSON counts as success here.
        if (result != null && result.containsKey("error")) {
            final String errorMessage = (String) result.get("error");
            return FindResult.failure(b_2.b(errorMessage));
        }
        return FindResult.success();
    }

    @NonNull
    private MRGSRestClient createClient() {
        final HostProvider hp = HostProvider.o();
        final MRGSRestClient client = new MRGSRestClient(url, hp);
        client.s(30 * 1000);
        client.t(30 * 1000);
        return client;
    }

    @NonNull
    private Pair2 fetchResponse() {
        final MRGSDevice mrgsDevice = MRGSDevice.getInstance();
        Pair2 res;
        // No request is made when reachability is zero or less; that case goes straight to an
        // error.
        if (mrgsDevice.getReachability() > 0) {
            try {
                final MRGSRestClient client = createClient();
                client.c(MRGSRestClient.RequestMethod.POST);
                final int responseCode = client.l();

                if (responseCode == HTTP_OK) {
                    final String response = client.k();
                    if (StringUtils.isEmpty(response)) {
                        res = new Pair2(null, b_2.b("Data is empty"));
                    } else {
                        final FindResult result = parseResponse(response);
                        if (result.isFailure()) {
                            res = new Pair2(null, result.getError());
                        } else {
                            res = new Pair2(response, null);
                        }
                    }
                } else if (client.m()) {
                    res = new Pair2(null, b_2.g());
                } else {
                    res = new Pair2(null, new MRGSError(responseCode, "HTTP Response error"));
                }
            } catch (Throwable e) {
                res = new Pair2(null, b_2.b(e.getMessage()));
            }
        } else {
            res = new Pair2(null, b_2.d());
        }

        return res;
    }

    private void saveUser(@NonNull final MRGSCredentials creds,
                          @NonNull final MRGSMap result) {

        final MRGSMap userMap = (MRGSMap) result.get("user", new MRGSMap());

        if (userMap != null && !userMap.isEmpty()) {
            final MRGSUser user = UserParser.parseUser(userMap);
            ((f_2) creds).b(user);
        }
    }

    public void login(@NonNull final MRGSLoginCallback callback) {
        ThreadUtils.invokeInBackground(() -> {
            final Pair2 response = fetchResponse();
            // An error result has a null first, so only the check on second reports it; a success
            // leaves second null.
            if (!StringUtils.isEmpty((CharSequence) response.first)) {
                MRGSMap result = MRGSJson.mapWithString((String) response.first);
                // Unparseable text becomes an empty map, which then fails the token check with
                // "Can not obtain token".
                if (result == null) {
                    result = new MRGSMap();
                }
                final String accessToken = (String) result.get("access_token", "");
                final String refreshToken = (String) result.get("refresh_token", "");
                final int expiresIn = (int) result.get("expires_in", 0);

                // All three values are required; a zero or missing expires_in rejects the
                // response.
                if (StringUtils.isNotEmpty(accessToken) && StringUtils.isNotEmpty(refreshToken) && expiresIn > 0) {
                    final AuthToken token = AuthToken.a("mygames")
                            .h(accessToken)
                            .l(refreshToken)
                            .i(a_2.I() + expiresIn)
                            .g();

                    final f_2 cred = new f_2("mygames");
                    cred.a(token);
                    // Runs before onSuccess so the credentials carry the parsed user when "user"
                    // is present; without it login still succeeds.
                    saveUser(cred, result);
                    callback.onSuccess(cred);
                } else {
                    callback.onError(b_2.b("Can not obtain token"));
                }
            }
            if (response.second != null) {
                callback.onError((MRGSError) response.second);
            }
        });
    }
}
