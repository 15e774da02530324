package server;

import games.my.mrgs.internal.ApplicationInfo2;

/**
 * Facts about the running app and the MRGS project it belongs to. The single instance is an
 * ApplicationInfo2.
 */
public abstract class AppInfo {
    private static final AppInfo instance = new ApplicationInfo2();

    public static AppInfo getInstance() {
        return instance;
    }

    public abstract String getAppId();

    public abstract String getAppKey();

    public abstract String getVersionCode();

    public abstract String getVersionName();

    public abstract String getApplicationLabel();

    public abstract String getPackageName2();
}
