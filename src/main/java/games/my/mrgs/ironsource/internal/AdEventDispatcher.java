package games.my.mrgs.ironsource.internal;

import androidx.annotation.Nullable;

import app.tornerio.config.IronSourceConfig;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.ironsource.MRGSIronSource;
import games.my.mrgs.tracker.EventTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Takes the ad events of both paths (the LevelPlay listener adapters and the Unity callbacks).
 * Load and show failures are reported to the tracker as "mrgs_iron_source_error" while the
 * revenue config enables error reporting; they are sent when the app stops at the latest.
 */
final class AdEventDispatcher {
    static final AdEventDispatcher instance = new AdEventDispatcher();

    private volatile boolean errorsPending;

    void onAdOpened(AdInfo adInfo) {
        MRGSLog.d("MRGSIronSource#onAdOpened: " + adInfo.getInstanceName());
    }

    void onAdClosed(AdInfo adInfo) {
        MRGSLog.d("MRGSIronSource#onAdClosed: " + adInfo.getInstanceName());
    }

    void onAdRewarded(String instanceId, AdInfo adInfo) {
        MRGSLog.d("MRGSIronSource#onAdRewarded: " + instanceId + ", rewarded video: " + IronSourceUtils.isRewardedVideo(adInfo));
    }

    void onAdLoadFailed(int error) {
        reportError("load", error, null);
    }

    void onAdShowFailed(int error, @Nullable AdInfo adInfo) {
        reportError("show", error, adInfo);
    }

    void onAppStop() {
        if (errorsPending) {
            errorsPending = false;
            EventTracker.getInstance().flush();
        }
    }

    private void reportError(String stage, int error, @Nullable AdInfo adInfo) {
        IronSourceConfig config = ((MRGSIronSourceImpl) MRGSIronSource.getInstance()).getRevenueConfig();
        if (config == null || !config.isErrorReportingEnabled()) {
            return;
        }
        Map<String, String> params = adInfo != null ? IronSourceUtils.adInfoToParams(adInfo) : new HashMap<>();
        params.put("stage", stage);
        params.put("error_code", String.valueOf(error));
        EventTracker.getInstance().trackCustomEvent("mrgs_iron_source_error", params);
        errorsPending = true;
    }
}
