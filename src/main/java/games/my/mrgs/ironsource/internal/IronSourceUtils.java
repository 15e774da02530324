package games.my.mrgs.ironsource.internal;

import androidx.annotation.NonNull;

import com.ironsource.mediationsdk.impressionData.ImpressionData;

import config.RevenueConfig;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MapUtils;
import games.my.mrgs.ironsource.MRGSIronSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Static helpers that turn IronSource impression data and AdInfo payloads into flat string params
 * and forward JSON callback payloads to the ad event dispatcher.
 */
final class IronSourceUtils {

    private IronSourceUtils() {
    }

    public static RevenueConfig.RevenueTier findRevenueTier(
            double revenue,
            @NonNull List<RevenueConfig.RevenueTier> revenueTiers
    ) {
        // Tiers are checked in list order and both bounds are inclusive, so with shared edges such
        // as 0–1 and 1–5 a revenue of exactly 1 matches the first tier.
        for (RevenueConfig.RevenueTier tier : revenueTiers) {
            if (revenue >= tier.min && revenue <= tier.max) {
                return tier;
            }
        }

        // Reached when the list is empty or no tier contains the revenue, so callers must handle
        // null.
        return null;
    }

    public static boolean isRewardedVideo(@NonNull AdInfo adInfo) {
        return "rewarded_video".equals(adInfo.getAdType());
    }

    @NonNull
    public static Map<String, String> impressionToParams(@NonNull ImpressionData impressionData) {
        Map<String, String> params = new HashMap<>();
        MapUtils.put(params, "country", impressionData.getCountry());
        MapUtils.put(params, "ad_unit", impressionData.getInstanceId());
        // The ImpressionData ad unit goes under "ad_type" and the instance id under "ad_unit", the
        // same keys adInfoToParams fills from AdInfo.
        MapUtils.put(params, "ad_type", impressionData.getAdUnit());
        MapUtils.put(params, "placement", impressionData.getPlacement());
        MapUtils.put(params, "ecpm_payload", impressionData.getEncryptedCPM());
        MapUtils.put(params, "ad_unit_name", impressionData.getInstanceName());
        MapUtils.put(params, "segment_name", impressionData.getSegmentName());
        MapUtils.put(params, "ab", impressionData.getAb());
        MapUtils.put(params, "auction_id", impressionData.getAuctionId());
        MapUtils.put(params, "precision", impressionData.getPrecision());

        Double lifetimeRevenue = impressionData.getLifetimeRevenue();
        // Lifetime revenue is a boxed Double and String.valueOf(null) would give the text "null",
        // so the key is written only when a value exists.
        if (lifetimeRevenue != null) {
            MapUtils.put(params, "lifetime_revenue", String.valueOf(lifetimeRevenue));
        }

        return params;
    }

    @NonNull
    public static Map<String, String> adInfoToParams(@NonNull AdInfo adInfo) {
        Map<String, String> params = new HashMap<>();
        MapUtils.put(params, "country", adInfo.getCountry());
        MapUtils.put(params, "ad_unit", adInfo.getInstanceId());
        MapUtils.put(params, "ad_type", adInfo.getAdType());
        MapUtils.put(params, "ecpm_payload", adInfo.getEncryptedCpm());
        MapUtils.put(params, "ad_unit_name", adInfo.getInstanceName());
        MapUtils.put(params, "segment_name", adInfo.getSegmentName());
        MapUtils.put(params, "ab", adInfo.getAb());
        MapUtils.put(params, "auction_id", adInfo.getAuctionId());
        MapUtils.put(params, "precision", adInfo.getPrecision());
        MapUtils.put(params, "lifetime_revenue", String.valueOf(adInfo.getLifetimeRevenue()));
        return params;
    }

    public static void onAdClosed(String payload) {
        try {
            // Each callback catches everything, so a malformed JSON payload is only logged and
            // never reaches the caller.
            AdInfo adInfo = new AdInfo(new JSONObject(payload));
            AdEventDispatcher.instance.onAdClosed(adInfo);
        } catch (Exception error) {
            MRGSLog.error("MRGSIronSourceUnity#onAdClosed failed, cause: " + error);
        }
    }

    public static void onAdLoadFailed(int error) {
        try {
            AdEventDispatcher.instance.onAdLoadFailed(error);
        } catch (Exception e) {
            MRGSLog.error("MRGSIronSourceUnity#onAdLoadFailed failed, cause: " + e);
        }
    }

    public static void onAdLoaded(@NonNull String payload) {
        try {
            // Catches Throwable rather than Exception, so Errors raised while handling the load
            // are also only logged.
            AdInfo adInfo = new AdInfo(new JSONObject(payload));
            ((MRGSIronSourceImpl) MRGSIronSource.getInstance()).onAdLoaded(adInfo);
        } catch (Throwable e) {
            MRGSLog.error("MRGSIronSourceUnity#onAdLoad failed, cause: " + e);
        }
    }

    public static void onAdOpened(@NonNull String payload) {
        try {
            AdInfo adInfo = new AdInfo(new JSONObject(payload));
            AdEventDispatcher.instance.onAdOpened(adInfo);
        } catch (Exception error) {
            MRGSLog.error("MRGSIronSourceUnity#onAdOpened failed, cause: " + error);
        }
    }

    public static void onAdRewarded(String instanceId, String payload) {
        try {
            AdInfo adInfo = new AdInfo(new JSONObject(payload));
            AdEventDispatcher.instance.onAdRewarded(instanceId, adInfo);
        } catch (Exception error) {
            MRGSLog.error("MRGSIronSourceUnity#onAdRewarded failed, cause: " + error);
        }
    }

    public static void onAdShowFailed(int error, String adInfoStr) {
        try {
            AdInfo adInfo = null;
            // A null adInfoStr is allowed and forwards the error code with a null AdInfo; a string
            // that is not valid JSON fails parsing and nothing is dispatched.
            if (adInfoStr != null) {
                adInfo = new AdInfo(new JSONObject(adInfoStr));
            }
            AdEventDispatcher.instance.onAdShowFailed(error, adInfo);
        } catch (Exception e) {
            MRGSLog.error("MRGSIronSourceUnity#onAdShowFailed failed, cause: " + e);
        }
    }
}
