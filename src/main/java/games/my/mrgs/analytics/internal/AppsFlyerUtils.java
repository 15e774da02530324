/*
 * Builds the AppsFlyer settings for the module and converts purchase values. findParams prefers a
 * params object already in the module map and otherwise builds one from the "AppsFlyer" JSON
 * block. The other two helpers classify a product type and convert micro prices into revenue.
 */
package games.my.mrgs.analytics.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;

import java.util.Map;

import org.json.JSONObject;

import games.my.mrgs.MRGSModule;

@SuppressWarnings({"UtilityClassCanBeEnum", "ConstantConditions"})
abstract class AppsFlyerUtils {

    public static MRGSAppsFlyerParams findParams(@NonNull Map<Class<? extends MRGSModule>, MRGSModule> objects,
                                                 @NonNull Map<String, JSONObject> json) {
        if (objects.containsKey(MRGSAppsFlyerParams.class)) {
            return (MRGSAppsFlyerParams) objects.get(MRGSAppsFlyerParams.class);
        }
        // A missing "AppsFlyer" block yields null here, and fromJson then returns null.
        return fromJson(json.get("AppsFlyer"));
    }

    private static MRGSAppsFlyerParams fromJson(JSONObject settings) throws IllegalArgumentException {
        // The block must be present with "enable" set to true. Otherwise the result is null,
        // whatever other keys it has.
        if (settings != null && settings.optBoolean("enable", false)) {
            MRGSAppsFlyerParams params = MRGSAppsFlyerParams.init(settings.optString("app_key"));
            params.setAppInviteOneLink(settings.optString("appInviteOneLinkID"));
            params.setDebuggable(settings.optBoolean("debug", false));
            params.setForwardMetricsEnabled(settings.optBoolean("forwardMetrics", false));
            // The flag is inverted: "dontForwardReportedPayments" true turns forwarding off, and
            // an absent key leaves forwarding on.
            params.setForwardPaymentsEnabled(!settings.optBoolean("dontForwardReportedPayments", false));
            params.setUseDeviceIdAsUserId(settings.optBoolean("useDeviceIdAsUserId", false));
            params.setWaitForCustomerUserIdEnabled(settings.optBoolean("userIdWaitEnabled", false));
            // Unified deep linking defaults to true, unlike the other boolean options.
            params.setUnifiedDeepLinkingEnabled(settings.optBoolean("unifiedDeepLinkingEnabled", true));
            params.setUninstallMeasurementEnabled(settings.optBoolean("uninstallMeasurementEnabled", false));
            params.setWaitForTCF(settings.optInt("waitForTCF", 0));
            return params;
        }
        return null;
    }

    public static boolean isSubscriptions(String type) {
        // The comparison starts from the literal, so a null type gives false.
        return "subs".equals(type);
    }

    public static Double priceMicrosToRevenue(String priceMicros) {
        try {
            // "1990000" becomes 1.99. A null or non-numeric input throws inside the try, is
            // logged, and the method returns null.
            return Double.parseDouble(priceMicros) * 0.000001;
        } catch (Exception e) {
            MRGSLog.error("MRGSAppsflyer, couldn't convert priceMicros to revenue: " + priceMicros, e);
        }
        return null;
    }

}
