/*
 * Immutable snapshot of the remote config, built from one JSON object in which every key is
 * optional. Missing or mistyped keys fall back to defaults instead of failing. The nested
 * showcase, ironsource, ironsource-adapter, x3mads and zoneplay sections stay null when absent, so
 * their getters can return null. The source JSON string is kept so that ConfigStorage can persist
 * it and rebuild the same values by parsing it again.
 */
package app.tornerio.config;

import org.json.JSONObject;

public final class MRGSConfig {

    private final String bundleId;
    private final String externId;
    private final long gdprDate;
    private final int gdprVersion;
    private final boolean shouldUseLocaleForMyGames;

    private final int platformNum;
    private final String platformTitle;
    private final boolean testProject;

    private final boolean afAdRevenueReportingEnabled;
    private final boolean afValidateAndLogInAppPurchase;

    private final boolean firebaseAdRevenueReportingEnabled;
    private final boolean billingV2Enabled;

    private final String originalJson;
    
    private final boolean autotrackingDisabled;
    private final boolean enableSendNotificationsLogs;

    private final boolean supportCentrifugeEnabled;

    private final boolean canResetAttemptsOnSubscribe;

    private final boolean usePaymentsObfuscatedUserId;

    private final ShowcaseConfig showcaseConfig;

    private final IronSourceConfig ironSourceConfig;
    
    private final IronSourceAdapterConfig ironSourceAdapterConfig;

    private final X3MAdsConfig x3mAdsConfig;

    private final ZonePlayConfig zonePlayConfig;

    private final boolean shouldSendPayloadToServer;

    /**
     * Every read uses an opt method, so this constructor never throws for a missing or wrongly
     * typed key; any failure can only come from a nested section's constructor.
     */
    private MRGSConfig(JSONObject json) {
        bundleId = json.optString("bundleId");
        externId = json.optString("externId");
        gdprDate = json.optLong("gdprDate", 1591736400);
        gdprVersion = json.optInt("gdprVersion", 1591736400);
        // Integer flags like this one are on only for exactly 1, and a missing key reads as 0.
        shouldUseLocaleForMyGames = json.optInt("mygamesLocale") == 1;
        platformNum = json.optInt("platformNum");
        platformTitle = json.optString("platformTitle");
        testProject = json.optBoolean("testProject");

        // billingVersion defaults to 1, so V2 is on only when the key holds exactly 2; a value of
        // 3 or a missing key both leave it off.
        billingV2Enabled = json.optInt("billingVersion", 1) == 2;

        // optBoolean accepts a JSON true or the string "true", and anything else, including the
        // number 1, reads as false.
        afAdRevenueReportingEnabled = json.optBoolean("afAdRevenueReportingEnabled");
        afValidateAndLogInAppPurchase = json.optBoolean("afValidateAndLogInAppPurchase");

        firebaseAdRevenueReportingEnabled = json.optBoolean("firebaseAdRevenueReportingEnabled");

        // optJSONObject returns null for an absent key or a non-object value, and that section is
        // then stored as null rather than as an empty config.
        JSONObject showcase = json.optJSONObject("showcase");
        showcaseConfig = showcase != null ? ShowcaseConfig.parse(showcase) : null;

        JSONObject ironSource = json.optJSONObject("ironsource");
        ironSourceConfig = ironSource != null ? IronSourceConfig.parse(ironSource) : null;

        JSONObject ironSourceAdapter = json.optJSONObject("ironsource-adapter");
        ironSourceAdapterConfig = ironSourceAdapter != null ? IronSourceAdapterConfig.parse(ironSourceAdapter) : null;

        JSONObject x3mAds = json.optJSONObject("x3mads");
        x3mAdsConfig = x3mAds != null ? new X3MAdsConfig(x3mAds) : null;

        JSONObject zoneplay = json.optJSONObject("zoneplay");
        zonePlayConfig = zoneplay != null ? new ZonePlayConfig(zoneplay) : null;

        // These two use != 0, so any non-zero value such as 2 or -1 turns them on, unlike the == 1
        // checks elsewhere.
        autotrackingDisabled = json.optInt("disableAutotracking") != 0;
        enableSendNotificationsLogs = json.optInt("enableSendNotificationsLogs") != 0;

        supportCentrifugeEnabled = json.optInt("enableSupportCentrifugeTicketsCheck") == 1;

        canResetAttemptsOnSubscribe = json.optInt("resetAttemptsOnSubscribe") == 1;

        // This field and shouldSendPayloadToServer default to 1, so they are true when the key is
        // missing; an explicit 0 or any value other than 1 turns them off.
        usePaymentsObfuscatedUserId = json.optInt("usePaymentsObfuscatedUserIdForDeveloperPayload", 1) == 1;

        shouldSendPayloadToServer = json.optInt("shouldSendPayloadToServer", 1) == 1;

        // Serialised after all fields are read. ConfigStorage encrypts exactly this string, so a
        // saved and reloaded config parses back to the same values.
        originalJson = json.toString();
    }

    /**
     * Package-private, so instances can only be created from within the config package, as the
     * manager and the storage do.
     */
    static MRGSConfig parse(JSONObject json) {
        return new MRGSConfig(json);
    }

    public boolean isObfuscatedPaymentsUserId() {
        return usePaymentsObfuscatedUserId;
    }

    public boolean canResetAttemptsOnSubscribe() {
        return canResetAttemptsOnSubscribe;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public IronSourceConfig getIronSourceConfig() {
        return ironSourceConfig;
    }

    public IronSourceAdapterConfig getIronSourceAdapterConfig() {
        return ironSourceAdapterConfig;
    }

    public ShowcaseConfig getShowcaseConfig() {
        return showcaseConfig;
    }

    public boolean isAfAdRevenueReportingEnabled() {
        return afAdRevenueReportingEnabled;
    }

    public boolean isFirebaseAdRevenueReportingEnabled() {
        return firebaseAdRevenueReportingEnabled;
    }

    public boolean isAfValidateAndLogInAppPurchase() {
        return afValidateAndLogInAppPurchase;
    }

    public boolean isAutotrackingDisabled() {
        return autotrackingDisabled;
    }

    public boolean isSendNotificationsLogsEnabled() {
        return enableSendNotificationsLogs;
    }

    public boolean isSupportCentrifugeEnabled() {
        return supportCentrifugeEnabled;
    }

    public boolean shouldSendPayloadToServer() {
        return shouldSendPayloadToServer;
    }

    public boolean shouldUseLocaleForMyGames() {
        return shouldUseLocaleForMyGames;
    }

    @Override
    public String toString() {
        return "MRGSConfig{" +
                "bundleId='" + bundleId + '\'' +
                ", externId='" + externId + '\'' +
                ", gdprDate=" + gdprDate +
                ", gdprVersion=" + gdprVersion +
                ", shouldUseLocaleForMyGames=" + shouldUseLocaleForMyGames +
                ", platformNum=" + platformNum +
                ", platformTitle='" + platformTitle + '\'' +
                ", isTestProject=" + testProject +
                ", afAdRevenueReportingEnabled=" + afAdRevenueReportingEnabled +
                ", afValidateAndLogInAppPurchase=" + afValidateAndLogInAppPurchase +
                ", firebaseAdRevenueReportingEnabled=" + firebaseAdRevenueReportingEnabled +
                ", originalJson='" + originalJson + '\'' +
                ", showcaseConfig=" + showcaseConfig +
                ", ironSourceConfig=" + ironSourceConfig +
                ", ironSourceAdapterConfig=" + ironSourceAdapterConfig +
                ", zonePlayConfig=" + zonePlayConfig +
                ", autotrackingDisabled=" + autotrackingDisabled +
                ", enableSendNotificationsLogs=" + enableSendNotificationsLogs +
                ", isSupportCentrifugeEnabled=" + supportCentrifugeEnabled +
                ", canResetAttemptsOnSubscribe=" + canResetAttemptsOnSubscribe +
                '}';
    }
}
