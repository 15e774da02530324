/*
 * Builds the signed purchase URL opened for the web billing flow and looks up the stored access
 * token for the "mygames" network. getAuthToken reaches the credentials provider class by
 * reflection and returns null when that class is absent. buildAuthUrl merges the market URL's
 * existing query parameters with values from a data bundle, adds a timestamp, and appends an MD5
 * hash computed over the final parameter string, a decoded constant and the app key.
 */
package games.my.mrgs.billing.internal.mygames;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

import server.AppInfo;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUtils;
import games.my.mrgs.internal.EncodedStrings;
import games.my.mrgs.internal.ReflectionHelper;
import storage.StringUtils;

import java.util.List;
import java.util.Map;

public final class MyGamesAuthHelper {
    private static final String CREDENTIALS_PROVIDER_CLASS = "games.my.mrgs.authentication.internal.CredentialsProvider";
    private static final String NETWORK_MYGAMES = "mygames";
    private static final String NETWORK_KEY = "network";
    private static final String TOKEN_KEY = "token";

    /**
     * Returns the token of the first credential whose network is "mygames", or null when the
     * provider class is absent, getInstance returns null, no entry matches, or any step throws,
     * because every Throwable is caught here.
     */
    public static String getAuthToken() {
        try {
            if (ReflectionHelper.classExists(CREDENTIALS_PROVIDER_CLASS)) {
                final Object provider = ReflectionHelper.invokeStatic(CREDENTIALS_PROVIDER_CLASS, "getInstance");
                if (provider == null) {
                    return null;
                }

                // The provider's get result is treated as a list of maps keyed by "network" and
                // "token"; any other shape ends in the catch and yields null.
                final List<Map> authCredentials = (List<Map>) ReflectionHelper.invokeMethod(provider, "get");
                for (Map item : authCredentials) {
                    final String network = (String) item.get(NETWORK_KEY);
                    if (NETWORK_MYGAMES.equals(network)) {
                        return (String) item.get(TOKEN_KEY);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    @NonNull
    /*package*/ static String buildAuthUrl(@NonNull Bundle data) {
        final String marketUrl = data.getString("market_url");
        final String appId = data.getString("app_id");
        final String userId = data.getString("user_id");
        final String developerPayload = data.getString("developer_payload");
        final String authToken = data.getString("mygames_auth_token");
        final String deviceId = data.getString("device_id");
        final String country = data.getString("country");
        final String language = data.getString("language");
        final String appVersionName = data.getString("app_version_name");
        final String appVersionCode = data.getString("app_version_code");
        final String appsflyerId = data.getString("app_appsflyer_id");
        final String promoCode = data.getString("promo_code");
        final String operatorBillingId = data.getString("market_purchase_token");

        final Uri uri = Uri.parse(marketUrl);

        final MRGSMap urlParams = new MRGSMap();

        // The query parameters already on market_url are copied first, and the bundle values are
        // put after them into the same map.
        for (String parameter : uri.getQueryParameterNames()) {
            urlParams.put(parameter, uri.getQueryParameter(parameter));
        }

        urlParams.put("appId", appId);
        urlParams.put("userId", userId);
        urlParams.put("platform", "Android");
        // Bundle.getInt returns 0 when webView is absent.
        urlParams.put("webView", data.getInt("webView"));
        urlParams.put("sku", data.getString("product_id"));

        if (StringUtils.isNotEmpty(developerPayload)) {
            urlParams.put("developerPayload", developerPayload);
        }
        if (StringUtils.isNotEmpty(authToken)) {
            urlParams.put("mygamesAccessToken", authToken);
        }
        if (StringUtils.isNotEmpty(deviceId)) {
            urlParams.put("deviceId", deviceId);
        }
        if (StringUtils.isNotEmpty(country)) {
            urlParams.put("country", country);
        }
        if (StringUtils.isNotEmpty(language)) {
            urlParams.put("language", language);
        }
        if (StringUtils.isNotEmpty(appVersionName)) {
            urlParams.put("appVersion", appVersionName);
        }
        if (StringUtils.isNotEmpty(appVersionCode)) {
            urlParams.put("appBuild", appVersionCode);
        }
        if (StringUtils.isNotEmpty(appsflyerId)) {
            urlParams.put("appsflyerId", appsflyerId);
        }
        if (StringUtils.isNotEmpty(promoCode)) {
            urlParams.put("promocode", promoCode);
        }
        if (StringUtils.isNotEmpty(operatorBillingId)) {
            urlParams.put("marketPurchaseToken", operatorBillingId);
        }

        String storeCountryCode = data.getString("store_country_code");
        if (StringUtils.isNotEmpty(storeCountryCode)) {
            urlParams.put("storeCountryCode", storeCountryCode);
        }

        final String redirectUri = data.getString("redirect_uri");
        if (StringUtils.isNotEmpty(redirectUri)) {
            urlParams.put("redirectUri", redirectUri);
        }

        // The timestamp in seconds is added before formatting, so it is part of the hashed string
        // and ties each URL to the second it was built.
        urlParams.put("t", MRGSUtils.currentTimeSeconds());
        final String urlParamsString = MRGSUtils.formatForHTTP(urlParams, null);

        final String hash = computeHash(urlParamsString);
        // The hash covers exactly the formatted parameter string, so that string must be appended
        // unchanged. The base is the part of market_url before its first "?", which drops the
        // original query because its parameters were already copied into the map.
        return marketUrl.split("\\?")[0] + "?" + urlParamsString + "&hash=" + hash;
    }

    @NonNull
    private static String computeHash(String urlParams) {
        return MRGSUtils.md5(String.format("%s&%s&%s",
                urlParams,
                EncodedStrings.decodeString(EncodedStrings.encodedString1),
                AppInfo.getInstance().getAppKey()));
    }
}
