/*
 * Static helpers for the authentication code. They pick MyGames auth params from an explicit
 * params map, or else from the config JSON. They test access tokens for expiry against the current
 * time in seconds. They also copy tokens and users into Android Bundles under fixed string keys.
 * getAuthParams falls back to parseAuthParams, which yields null when the config block is absent
 * or disabled.
 */
package games.my.mrgs.authentication.internal;

import android.os.Bundle;

import games.my.mrgs.MRGSUtils;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.MRGSUser;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public abstract class AuthUtils {

    /**
     * Five minutes in seconds (300), the window before expiry in which isExpiringSoon reports
     * true.
     */
    private final static long EXPIRATION_THRESHOLD_SECONDS =  TimeUnit.MINUTES.toSeconds(5);

    static MRGSMyGamesAuthParams getAuthParams(Map params, Map config) {
        if (params.containsKey(MRGSMyGamesAuthParams.class)) {
            return (MRGSMyGamesAuthParams)params.get(MRGSMyGamesAuthParams.class);
        }
        return parseAuthParams((JSONObject) config.get("MyGames"));
    }


    public static boolean isExpiringSoon(MRGSAccessToken token) {
        long expirationDate = token.getExpirationDate();
        // A non-positive expiration date counts as a token with no expiry, so both checks return
        // false for it.
        if (expirationDate <= 0) {
            return false;
        }
        // With expiry at 1000 and now at 750, 250 ≤ 300 gives true; a token already past expiry
        // also counts as expiring soon.
        return expirationDate - MRGSUtils.currentTimeSeconds() <= EXPIRATION_THRESHOLD_SECONDS;
    }


    public static boolean isExpired(MRGSAccessToken token) {
        long expirationDate = token.getExpirationDate();

        if (expirationDate <= 0) {
            return false;
        }

        return expirationDate <= MRGSUtils.currentTimeSeconds();
    }


    static MRGSMyGamesAuthParams parseAuthParams(JSONObject map) {
        if (map == null) {
            return null;
        }
        // A block without "enable": true is ignored exactly like a missing block.
        if (!map.optBoolean("enable", false)) {
            return null;
        }


        MRGSMyGamesAuthParams myGamesAuthParams = MRGSMyGamesAuthParams.init(map.optString("clientId"));
        myGamesAuthParams.setHost(map.optString("host"));
        myGamesAuthParams.setDevEnvironment(map.optBoolean("devEnvironmentEnabled", false));
        return myGamesAuthParams;
    }


    public static Bundle tokenToBundle(final MRGSAccessToken token) {
        Bundle bundle = new Bundle();
        // A null token yields an empty Bundle rather than failing.
        if (token != null) {
            bundle.putString("accessToken", token.getAccessToken());
            bundle.putString("tokenSecret", token.getTokenSecret());
            bundle.putLong("expirationDate", token.getExpirationDate());
        }

        return bundle;
    }


    public static Bundle userToBundle(final String social, final MRGSUser user) {
        Bundle bundle = new Bundle();

        bundle.putString("social", social);
        bundle.putString("userId", user.getUserId());
        bundle.putString("name", user.getFullName());
        bundle.putString("nick", user.getNickName());
        bundle.putString("birthDate", user.getBirthDate());
        bundle.putString("gender", user.getGender());
        bundle.putString("avatarUrl", user.getAvatarUrl());

        return bundle;
    }
}
