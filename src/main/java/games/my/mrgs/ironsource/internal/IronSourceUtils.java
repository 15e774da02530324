/*
 * Static helpers for the IronSource integration: choosing a revenue tier for a revenue value,
 * turning ImpressionData or AdInfo into flat string maps of event parameters, and receiving ad
 * events whose details arrive as JSON strings. Each on* entry point parses its payload into an
 * AdInfo. Most then forward it to the shared AdEventDispatcher.instance, while loads go to the
 * MRGSIronSource singleton cast to MRGSIronSourceImpl. Every entry point catches and logs its
 * failures, so a bad payload is dropped rather than thrown back to the caller.
 */
package games.my.mrgs.ironsource.internal;

import androidx.annotation.NonNull;

import com.ironsource.mediationsdk.impressionData.ImpressionData;

import app.tornerio.config.IronSourceConfig;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.ValueUtils;
import games.my.mrgs.ironsource.MRGSIronSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class IronSourceUtils {

    private IronSourceUtils() {
    }

    /**
     * Returns the first tier in list order whose inclusive range contains revenue, or null when
     * none does. With tiers [0, 1] and [1, 5], a revenue of 1 picks [0, 1], and 7 gives null. NaN
     * also gives null, since every comparison with it is false.
     */
    public static IronSourceConfig.Segment findRevenueTier(
            double revenue,
            @NonNull List<IronSourceConfig.Segment> revenueTiers
    ) {
        for (IronSourceConfig.Segment tier : revenueTiers) {
            if (revenue >= tier.minRevenue && revenue <= tier.maxRevenue) {
                return tier;
            }
        }

        return null;
    }

    public static boolean isRewardedVideo(@NonNull AdInfo adInfo) {
        // Calling equals on the literal means a null ad type yields false instead of throwing.
        return "rewarded_video".equals(adInfo.getAdType());
    }

    @NonNull
    public static Map<String, String> impressionToParams(@NonNull ImpressionData impressionData) {
        Map<String, String> params = new HashMap<>();
        ValueUtils.putIfNotNull(params, "country", impressionData.getCountry());
        ValueUtils.putIfNotNull(params, "ad_unit", impressionData.getInstanceId());
        ValueUtils.putIfNotNull(params, "ad_type", impressionData.getAdUnit());
        ValueUtils.putIfNotNull(params, "placement", impressionData.getPlacement());
        ValueUtils.putIfNotNull(params, "ecpm_payload", impressionData.getEncryptedCPM());
        ValueUtils.putIfNotNull(params, "ad_unit_name", impressionData.getInstanceName());
        ValueUtils.putIfNotNull(params, "segment_name", impressionData.getSegmentName());
        ValueUtils.putIfNotNull(params, "ab", impressionData.getAb());
        ValueUtils.putIfNotNull(params, "auction_id", impressionData.getAuctionId());
        ValueUtils.putIfNotNull(params, "precision", impressionData.getPrecision());

        Double lifetimeRevenue = impressionData.getLifetimeRevenue();
        // String.valueOf on a boxed Double picks the Object overload, which would turn a missing
        // value into the text "null". The guard prevents that.
        if (lifetimeRevenue != null) {
            ValueUtils.putIfNotNull(params, "lifetime_revenue", String.valueOf(lifetimeRevenue));
        }

        return params;
    }

    @NonNull
    public static Map<String, String> adInfoToParams(@NonNull AdInfo adInfo) {
        Map<String, String> params = new HashMap<>();
        ValueUtils.putIfNotNull(params, "country", adInfo.getCountry());
        ValueUtils.putIfNotNull(params, "ad_unit", adInfo.getInstanceId());
        ValueUtils.putIfNotNull(params, "ad_type", adInfo.getAdType());
        ValueUtils.putIfNotNull(params, "ecpm_payload", adInfo.getEncryptedCpm());
        ValueUtils.putIfNotNull(params, "ad_unit_name", adInfo.getInstanceName());
        ValueUtils.putIfNotNull(params, "segment_name", adInfo.getSegmentName());
        ValueUtils.putIfNotNull(params, "ab", adInfo.getAb());
        ValueUtils.putIfNotNull(params, "auction_id", adInfo.getAuctionId());
        ValueUtils.putIfNotNull(params, "precision", adInfo.getPrecision());
        // The ternary does the job of the null guard in impressionToParams, passing null rather
        // than the text "null".
        ValueUtils.putIfNotNull(params, "lifetime_revenue", adInfo.getLifetimeRevenue() != null ? String.valueOf(adInfo.getLifetimeRevenue()) : null);
        return params;
    }

    public static void onAdClosed(String payload) {
        try {
            // Malformed JSON throws here, so the event is logged and dropped without reaching the
            // dispatcher.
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
        // Throwable is caught below, so a failed cast or an Error is logged as well.
        try {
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
            // The payload is optional. A null string forwards a null AdInfo with the error code,
            // but a present and malformed string aborts the whole call.
            AdInfo adInfo = null;
            if (adInfoStr != null) {
                adInfo = new AdInfo(new JSONObject(adInfoStr));
            }
            AdEventDispatcher.instance.onAdShowFailed(error, adInfo);
        } catch (Exception e) {
            MRGSLog.error("MRGSIronSourceUnity#onAdShowFailed failed, cause: " + e);
        }
    }
}
