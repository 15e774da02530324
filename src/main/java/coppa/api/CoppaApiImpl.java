package coppa.api;

import games.my.mrgs.MRGSUtils;
import games.my.mrgs.internal.ApiUrlProvider;
import games.my.mrgs.internal.api.HttpClient;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

import users.Provider;

/**
 * Posts JSON to the COPPA endpoints of the project's host; each request carries the app id and a
 * hash of the app id, its data and the app secret.
 */
public final class CoppaApiImpl implements CoppaApi {
    private final Provider appId;
    private final Provider secret;
    private final ApiUrlProvider hosts;
    private final HttpClient client = new HttpClient.Builder().build();

    public CoppaApiImpl(Provider appId, Provider secret, ApiUrlProvider hosts) {
        this.appId = appId;
        this.secret = secret;
        this.hosts = hosts;
    }

    @Override
    public void authorize(String email, String country, ApiCallback<JSONObject> callback) {
        try {
            JSONObject body = new JSONObject().put("email", email).put("country", country);
            callback.onSuccess(post("pub/coppaAuthorize.php", body, email).getJSONObject("response"));
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }

    @Override
    public void submitEmails(List<String> tokens, ApiCallback<JSONArray> callback) {
        try {
            JSONObject body = new JSONObject().put("tokens", new JSONArray(tokens));
            callback.onSuccess(post("pub/coppaCheck.php", body, String.join(",", tokens)).getJSONArray("response"));
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }

    private JSONObject post(String path, JSONObject body, String signed) throws Exception {
        String id = appId.get();
        body.put("appId", id).put("hash", MRGSUtils.hashString(id + ":" + signed + ":" + secret.get()));
        Request request = new Request.Builder()
                .url(hosts.getBaseUrl() + path)
                .post(Request.RequestBody.create(MediaType.APPLICATION_JSON, body.toString()))
                .build();
        HttpResponse response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            throw new IOException("COPPA request failed: " + response.getCode() + " " + response.getBody());
        }
        return new JSONObject(response.getBody());
    }
}
