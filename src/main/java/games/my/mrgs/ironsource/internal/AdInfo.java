package games.my.mrgs.ironsource.internal;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * An ad's data as the IronSource callbacks give it: from the Unity plugin's JSON, or from the
 * LevelPlay SDK's own AdInfo.
 */
final class AdInfo {
    private final String adType;
    private final String country;
    private final String instanceId;
    private final String encryptedCpm;
    private final String instanceName;
    private final String segmentName;
    private final String ab;
    private final String auctionId;
    private final String precision;
    private final Double lifetimeRevenue;

    AdInfo(@NonNull JSONObject json) {
        adType = json.optString("adUnit", null);
        country = json.optString("country", null);
        instanceId = json.optString("instanceId", null);
        encryptedCpm = json.optString("encryptedCPM", null);
        instanceName = json.optString("instanceName", null);
        segmentName = json.optString("segmentName", null);
        ab = json.optString("ab", null);
        auctionId = json.optString("auctionId", null);
        precision = json.optString("precision", null);
        lifetimeRevenue = json.has("lifetimeRevenue") ? json.optDouble("lifetimeRevenue") : null;
    }

    AdInfo(@NonNull com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo info) {
        adType = info.getAdUnit();
        country = info.getCountry();
        instanceId = info.getInstanceId();
        encryptedCpm = info.getEncryptedCPM();
        instanceName = info.getInstanceName();
        segmentName = info.getSegmentName();
        ab = info.getAb();
        auctionId = info.getAuctionId();
        precision = info.getPrecision();
        lifetimeRevenue = info.getLifetimeRevenue();
    }

    String getAdType() {
        return adType;
    }

    String getCountry() {
        return country;
    }

    String getInstanceId() {
        return instanceId;
    }

    String getEncryptedCpm() {
        return encryptedCpm;
    }

    String getInstanceName() {
        return instanceName;
    }

    String getSegmentName() {
        return segmentName;
    }

    String getAb() {
        return ab;
    }

    String getAuctionId() {
        return auctionId;
    }

    String getPrecision() {
        return precision;
    }

    Double getLifetimeRevenue() {
        return lifetimeRevenue;
    }
}
