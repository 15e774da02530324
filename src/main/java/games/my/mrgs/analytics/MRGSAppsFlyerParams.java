package games.my.mrgs.analytics;

import app.device.Preconditions;

import androidx.annotation.NonNull;

import storage.StringUtils;

import games.my.mrgs.MRGSModule;

/**
 * This is a mutable settings holder. Only devKey is fixed after construction; copy() gives an
 * independent snapshot.
 */
@SuppressWarnings("unused")
public final class MRGSAppsFlyerParams implements MRGSModule {

    /**
     * Set once, either by init after validation or by the copy constructor.
     */
    @NonNull
    private final String devKey;

    public String getAppInviteOneLink() {
        return appInviteOneLink;
    }

    public void setAppInviteOneLink(String appInviteOneLink) {
        this.appInviteOneLink = appInviteOneLink;
    }

    private String appInviteOneLink;
    /**
     * Defaults: payments forwarding and unified deep linking start enabled, everything else starts
     * off, and waitForTCF is 0, which means no wait.
     */
    private boolean isDebuggable = false;
    private boolean isForwardMetricsEnabled = false;
    private boolean isForwardPaymentsEnabled = true;
    private boolean shouldUseDeviceIdAsUserId = false;
    private boolean waitForCustomerUserIdEnabled = false;
    private boolean unifiedDeepLinkingEnabled = true;
    private boolean isUninstallMeasurementEnabled = false;
    private int waitForTCF = 0;

    @NonNull
    public static MRGSAppsFlyerParams init(@NonNull String devKey) {
        // Validation happens only here. The package-private constructors take devKey as given.
        Preconditions.requireNotEmpty(devKey, "AppsFlyer devKey cannot be null or empty.");
        return new MRGSAppsFlyerParams(devKey);
    }

    MRGSAppsFlyerParams(@NonNull String devKey) {
        this.devKey = devKey;
    }


    @NonNull
    public String getDevKey() {
        return devKey;
    }

    /**
     * Controls debug mode of the AppsFlyerLib.
     */
    public boolean isDebuggable() {
        return isDebuggable;
    }

    /**
     * Enables forwarding of backend metrics.
     */
    public boolean isForwardMetricsEnabled() {
        return isForwardMetricsEnabled;
    }

    /**
     * Enables forwarding of payments.
     */
    public boolean isForwardPaymentsEnabled() {
        return isForwardPaymentsEnabled;
    }

    /**
     * Controls whether deviceId would be used as user identifier.
     */
    public boolean shouldUseDeviceIdAsUserId() {
        return shouldUseDeviceIdAsUserId;
    }

    /**
     * API gives the ability to pause sending metrics to the Appsflyer backend after installs, before the customer userID is set.
     */
    public boolean getWaitForCustomerUserIdEnabled() {
        return waitForCustomerUserIdEnabled;
    }

    /**
     * See {@link #waitForTCF}
     */
    public int getWaitForTCF() {
        return waitForTCF;
    }


    /**
     * Controls debug mode of the AppsFlyerLib.
     */
    public void setDebuggable(boolean debuggable) {
        isDebuggable = debuggable;
    }

    /**
     * Enables forwarding of backend metrics.
     */
    public void setForwardMetricsEnabled(boolean forwardMetricsEnabled) {
        isForwardMetricsEnabled = forwardMetricsEnabled;
    }

    /**
     * Enables forwarding of payments.
     */
    public void setForwardPaymentsEnabled(boolean forwardPaymentsEnabled) {
        isForwardPaymentsEnabled = forwardPaymentsEnabled;
    }

    /**
     * Controls whether deviceId should be used as user identifier.
     */
    public void setUseDeviceIdAsUserId(boolean shouldUseDeviceIdAsUserId) {
        this.shouldUseDeviceIdAsUserId = shouldUseDeviceIdAsUserId;
    }

    /**
     * API gives the ability to pause sending metrics to the Appsflyer backend after installs, before the customer userID is set.
     */
    public void setWaitForCustomerUserIdEnabled(boolean waitForCustomerUserIdEnabled) {
        this.waitForCustomerUserIdEnabled = waitForCustomerUserIdEnabled;
    }

    /**
     * Enable support for uninstall tracking
     */
    public boolean isUninstallMeasurementEnabled() {
        return isUninstallMeasurementEnabled;
    }

    public void setUninstallMeasurementEnabled(boolean uninstallMeasurementEnabled) {
        this.isUninstallMeasurementEnabled = uninstallMeasurementEnabled;
    }

    public boolean isUnifiedDeepLinkingEnabled() {
        return unifiedDeepLinkingEnabled;
    }

    public void setUnifiedDeepLinkingEnabled(boolean unifiedDeepLinkingEnabled) {
        this.unifiedDeepLinkingEnabled = unifiedDeepLinkingEnabled;
    }

    /**
     * Use this method to set the time in seconds to wait for the TCF to become available.
     * Default value: 0 (not wait)
     *
     * @param waitForTCF Time to wait in seconds
     */
    public void setWaitForTCF(int waitForTCF) {
        // There is no range check, so a negative value is stored as is.
        this.waitForTCF = waitForTCF;
    }


    @NonNull
    @Override
    public String toString() {
        // Only devKey goes through StringUtils.mask; every other field prints as stored.
        return "MRGSAppsFlyerParams{" +
                "devKey='" + StringUtils.mask(devKey) + '\'' +
                ", appInviteOneLink='" + appInviteOneLink + '\'' +
                ", isDebuggable=" + isDebuggable +
                ", isForwardMetricsEnabled=" + isForwardMetricsEnabled +
                ", isForwardPaymentsEnabled=" + isForwardPaymentsEnabled +
                ", useDeviceIdAsUserId=" + shouldUseDeviceIdAsUserId +
                ", waitForCustomerUserIdEnabled=" + waitForCustomerUserIdEnabled +
                ", unifiedDeepLinkingEnabled=" + unifiedDeepLinkingEnabled +
                ", isUninstallMeasurementEnabled=" + isUninstallMeasurementEnabled +
                ", waitForTCF=" + waitForTCF +
                '}';
    }

    @NonNull
    @Override
    public MRGSAppsFlyerParams copy() {
        // Every field is a String or a primitive, so this field-by-field copy shares nothing
        // mutable with the source.
        return new MRGSAppsFlyerParams(this);
    }

    /**
     * A new field must be copied here and added to toString. Otherwise copies silently fall back
     * to the field's default.
     */
    MRGSAppsFlyerParams(@NonNull MRGSAppsFlyerParams appsFlyerParams) {
        devKey = appsFlyerParams.devKey;

        appInviteOneLink = appsFlyerParams.appInviteOneLink;
        isDebuggable = appsFlyerParams.isDebuggable;
        isForwardMetricsEnabled = appsFlyerParams.isForwardMetricsEnabled;
        isForwardPaymentsEnabled = appsFlyerParams.isForwardPaymentsEnabled;
        shouldUseDeviceIdAsUserId = appsFlyerParams.shouldUseDeviceIdAsUserId;
        waitForCustomerUserIdEnabled = appsFlyerParams.waitForCustomerUserIdEnabled;
        unifiedDeepLinkingEnabled = appsFlyerParams.unifiedDeepLinkingEnabled;
        isUninstallMeasurementEnabled = appsFlyerParams.isUninstallMeasurementEnabled;
        waitForTCF = appsFlyerParams.waitForTCF;
    }
}
