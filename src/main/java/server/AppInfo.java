package server;

import android.app.Activity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSShareOptions;
import games.my.mrgs.MRGSShareResult;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.internal.AppInfoImpl;
import games.my.mrgs.utils.optional.BiConsumer;

/**
 * Facts about the running app and the MRGS project it belongs to. The single instance is an
 * AppInfoImpl.
 */
public abstract class AppInfo {
    private static final AppInfo instance = new AppInfoImpl();

    public static AppInfo getInstance() {
        return instance;
    }

    public abstract String getAppId();

    public abstract String getAppKey();

    public abstract String getVersionCode();

    public abstract String getVersionName();

    public abstract String getApplicationLabel();

    public abstract String getPackageName2();

    /**
     * The logged-in user's id, or null.
     */
    public String getUserId() {
        return MRGSUsers.getInstance().getCurrentUserId();
    }

    /**
     * Opens the system share chooser for the options; the callback gets the result once.
     */
    public abstract void share(Activity activity, MRGSShareOptions options, BiConsumer<MRGSShareResult, MRGSError> callback);
}
