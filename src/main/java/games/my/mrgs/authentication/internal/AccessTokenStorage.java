package games.my.mrgs.authentication.internal;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUtils;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MyGames account's credentials, kept in the SDK's preferences: the token of the last login
 * (its token secret is the refresh token) and, when known, its user. A login that ends before the
 * SDK starts leaves only its token here; the MyGames module reads the credentials at start.
 */
public final class AccessTokenStorage {
    private static final String KEY = "games.my.mrgs.auth.mygames.credentials";
    private static final AccessTokenStorage instance = new AccessTokenStorage();

    private AccessTokenStorage() {
    }

    public static AccessTokenStorage getInstance() {
        return instance;
    }

    public void save(MRGSAccessToken token) throws JSONException {
        save(token, null);
    }

    public void save(MRGSCredentials credentials) throws JSONException {
        save(credentials.getAccessToken(), credentials.getUser());
    }

    private void save(MRGSAccessToken token, @Nullable MRGSUser user) throws JSONException {
        JSONObject json = new JSONObject()
                .put("socialId", token.getSocialId())
                .put("accessToken", token.getAccessToken())
                .putOpt("tokenSecret", token.getTokenSecret())
                .put("expirationDate", token.getExpirationDate());
        if (user != null) {
            json.put("user", new JSONObject()
                    .put("userId", user.getUserId())
                    .putOpt("fullName", user.getFullName())
                    .putOpt("nickName", user.getNickName())
                    .putOpt("birthDate", user.getBirthDate())
                    .putOpt("gender", user.getGender()));
        }
        MRGSUtils.putString(KEY, json.toString());
    }

    /**
     * The saved credentials, or null when there are none (or they can't be read).
     */
    @Nullable
    public InternalCredentials load() {
        String saved = MRGSUtils.getString(KEY, null);
        if (saved == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(saved);
            String socialId = json.getString("socialId");
            InternalCredentials credentials = new InternalCredentials(socialId);
            credentials.setAccessToken(AuthToken.builder(socialId)
                    .setAccessToken(json.getString("accessToken"))
                    .setTokenSecret(json.optString("tokenSecret", null))
                    .setExpirationDate(json.optLong("expirationDate"))
                    .build());
            JSONObject user = json.optJSONObject("user");
            if (user != null) {
                credentials.setUserId(user.getString("userId"));
                credentials.setUser(AuthUser.builder(user.getString("userId"), socialId)
                        .fullName(user.optString("fullName"))
                        .nickname(user.optString("nickName"))
                        .birthday(user.optString("birthDate"))
                        .gender(user.optString("gender"))
                        .build());
            }
            return credentials;
        } catch (JSONException | IllegalArgumentException e) {
            MRGSLog.error("MRGSMyGamesAuth couldn't read the saved credentials, cause: ", e);
            return null;
        }
    }

    public void clear() {
        MRGSUtils.putString(KEY, null);
    }
}
