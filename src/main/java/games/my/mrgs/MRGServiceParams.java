package games.my.mrgs;

/**
 * Settings of the SDK core: the project's credentials, the platform and the switches read at
 * start. Built in code with init(...) or read from MRGService.xml.
 */
public final class MRGServiceParams {
    private final String appId;
    private final String appSecret;
    private final MRGSPlatform platform;
    private boolean debuggable;
    private boolean crashReportEnabled;
    private boolean testDevice;
    private boolean userAnonymizationEnabled;
    private boolean automaticPaymentTracking;
    private boolean clearNotificationTrayEnabled;
    private boolean deferredPushStart;
    private String utmSource;
    private String pushIcon;
    private String pushIconLarge;
    private String billingSubstitution;

    private MRGServiceParams(String appId, String appSecret, MRGSPlatform platform) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.platform = platform;
    }

    public static MRGServiceParams init(String appId, String appSecret, MRGSPlatform platform) {
        return new MRGServiceParams(appId, appSecret, platform != null ? platform : MRGSPlatform.ANDROID);
    }

    public MRGServiceParams copy() {
        MRGServiceParams p = new MRGServiceParams(appId, appSecret, platform);
        p.debuggable = debuggable;
        p.crashReportEnabled = crashReportEnabled;
        p.testDevice = testDevice;
        p.userAnonymizationEnabled = userAnonymizationEnabled;
        p.automaticPaymentTracking = automaticPaymentTracking;
        p.clearNotificationTrayEnabled = clearNotificationTrayEnabled;
        p.deferredPushStart = deferredPushStart;
        p.utmSource = utmSource;
        p.pushIcon = pushIcon;
        p.pushIconLarge = pushIconLarge;
        p.billingSubstitution = billingSubstitution;
        return p;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public MRGSPlatform getPlatform() {
        return platform;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    public void setDebuggable(boolean debuggable) {
        this.debuggable = debuggable;
    }

    public boolean isCrashReportEnabled() {
        return crashReportEnabled;
    }

    public void setCrashReportEnabled(boolean crashReportEnabled) {
        this.crashReportEnabled = crashReportEnabled;
    }

    public boolean isTestDevice() {
        return testDevice;
    }

    public void setTestDevice(boolean testDevice) {
        this.testDevice = testDevice;
    }

    public boolean isUserAnonymizationEnabled() {
        return userAnonymizationEnabled;
    }

    public void setUserAnonymizationEnabled(boolean userAnonymizationEnabled) {
        this.userAnonymizationEnabled = userAnonymizationEnabled;
    }

    public boolean isAutomaticPaymentTracking() {
        return automaticPaymentTracking;
    }

    public void setAutomaticPaymentTracking(boolean automaticPaymentTracking) {
        this.automaticPaymentTracking = automaticPaymentTracking;
    }

    public boolean isClearNotificationTrayEnabled() {
        return clearNotificationTrayEnabled;
    }

    public void setClearNotificationTrayEnabled(boolean clearNotificationTrayEnabled) {
        this.clearNotificationTrayEnabled = clearNotificationTrayEnabled;
    }

    public boolean isDeferredPushStart() {
        return deferredPushStart;
    }

    public void setDeferredPushStart(boolean deferredPushStart) {
        this.deferredPushStart = deferredPushStart;
    }

    public String getUtmSource() {
        return utmSource;
    }

    public void setUtmSource(String utmSource) {
        this.utmSource = utmSource;
    }

    public String getPushIcon() {
        return pushIcon;
    }

    public void setPushIcon(String pushIcon) {
        this.pushIcon = pushIcon;
    }

    public String getPushIconLarge() {
        return pushIconLarge;
    }

    public void setPushIconLarge(String pushIconLarge) {
        this.pushIconLarge = pushIconLarge;
    }

    public String getBillingSubstitution() {
        return billingSubstitution;
    }

    public void setBillingSubstitution(String billingSubstitution) {
        this.billingSubstitution = billingSubstitution;
    }
}
