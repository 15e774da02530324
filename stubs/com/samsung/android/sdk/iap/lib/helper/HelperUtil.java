// Stand-in for Samsung IAP's HelperUtil: this device has no Galaxy Store.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.content.pm.PackageManager;

public final class HelperUtil {
    /** 0 when the Galaxy Store is installed, else 2. */
    public static int checkAppsPackage(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.sec.android.app.samsungapps", 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 2;
        }
    }
}
