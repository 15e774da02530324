package storage;

import android.content.Context;
import android.os.Build;

import games.my.mrgs.MRGSLog;

public final class InstallerUtils {
    private InstallerUtils() {
    }

    /**
     * The package of the store that installed the app, or null.
     */
    public static String getInstallerPackageName(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                return context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            }
            return context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (Exception e) {
            MRGSLog.error("InstallerUtils couldn't read the installer", e);
            return null;
        }
    }
}
