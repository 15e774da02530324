package games.my.mrgs.ironsource.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.tornerio.config.IronSourceConfig;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceSegment;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.ironsource.MRGSIronSource;
import games.my.mrgs.tracker.EventTracker;

/**
 * The bridge itself: each impression's revenue goes to the tracker, and with segments enabled in
 * the revenue config the user's lifetime revenue picks the IronSource segment (its revenue tier).
 */
public final class MRGSIronSourceImpl extends MRGSIronSource implements ImpressionDataListener {

    @Nullable
    private volatile IronSourceConfig revenueConfig;

    void setup(@NonNull IronSourceParams params) {
        revenueConfig = params.revenueConfig;
        IronSource.addImpressionDataListener(this);
    }

    void updateRevenueConfig(@NonNull IronSourceConfig config) {
        revenueConfig = config;
    }

    @Nullable
    IronSourceConfig getRevenueConfig() {
        return revenueConfig;
    }

    void onAdLoaded(@NonNull AdInfo adInfo) {
        MRGSLog.d("MRGSIronSource#onAdLoaded: " + adInfo.getInstanceName());
        updateSegment(adInfo.getLifetimeRevenue(), adInfo.getSegmentName());
    }

    @Override
    public void onImpressionSuccess(ImpressionData impressionData) {
        if (impressionData == null) {
            return;
        }
        Double revenue = impressionData.getRevenue();
        if (revenue != null) {
            EventTracker.getInstance().trackAdRevenue(impressionData.getAdNetwork(), "ironSource", "USD",
                    revenue, IronSourceUtils.impressionToParams(impressionData));
        }
        updateSegment(impressionData.getLifetimeRevenue(), impressionData.getSegmentName());
    }

    private void updateSegment(@Nullable Double lifetimeRevenue, @Nullable String currentSegment) {
        IronSourceConfig config = revenueConfig;
        if (config == null || !config.isSegmentEnabled() || lifetimeRevenue == null) {
            return;
        }
        IronSourceConfig.Segment tier = IronSourceUtils.findRevenueTier(lifetimeRevenue, config.getSegments());
        if (tier != null && !tier.name.equals(currentSegment)) {
            MRGSLog.d("MRGSIronSource segment: " + tier.name);
            IronSourceSegment segment = new IronSourceSegment();
            segment.setSegmentName(tier.name);
            IronSource.setSegment(segment);
        }
    }
}
