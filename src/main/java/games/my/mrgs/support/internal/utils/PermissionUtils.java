/*
 * Reports whether the app holds a permission; a permission the device's API level does not have is
 * reported as granted.
 */
package games.my.mrgs.support.internal.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.Keep;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import games.my.mrgs.MRGSLog;

@Keep
public class PermissionUtils {

    /**
     * Maps a permission name to the lowest API level on which it exists; a name that is not listed
     * is assumed to exist on every level. The map is raw, so lookups cast the value back to
     * Integer.
     */
    private final static ArrayMap MinSdkPermission = new ArrayMap(5);
    static {
        MinSdkPermission.put("android.permission.READ_EXTERNAL_STORAGE", 16); // 4.1
        MinSdkPermission.put("android.permission.READ_CALL_LOG", 16); // 4.1
        MinSdkPermission.put("android.permission.WRITE_CALL_LOG", 16); // 4.1
        MinSdkPermission.put("android.permission.USE_SIP", 9); // 2.3
        MinSdkPermission.put("android.permission.BODY_SENSORS", 20);
    }

    /**
     * Read lazily from the first context passed in; 0 means it has not been read yet.
     */
    private static int targetSdkVersion = 0;

    public static boolean checkSelfPermission(Context ctx, String name) {
        // A null context or name reports the permission as not granted.
        if (null == ctx || null == name) {
            return false;
        }

        // For example, BODY_SENSORS on API 19 has a minimum of 20, which is greater than 19, so it
        // is reported as granted without asking the system.
        if (!permissionExists(name)) {
            return true;
        }

        try {
            if (targetSdkVersion == 0) {
                targetSdkVersion = ctx.getApplicationContext().getApplicationInfo().targetSdkVersion;
            }

            // Apps targeting above API 22 use ContextCompat; older targets use
            // checkCallingOrSelfPermission, which also grants when the calling process holds the
            // permission.
            if (targetSdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
                return ContextCompat.checkSelfPermission(ctx, name) == PackageManager.PERMISSION_GRANTED;
            } else {
                int res = ctx.checkCallingOrSelfPermission(name);
                return res == PackageManager.PERMISSION_GRANTED;
            }
        } catch (Throwable tr) {
            MRGSLog.error("Exception: checkSelfPermission() called with: context = ["
                    + ctx + "], permission = [" + name + "]", tr);
            return false;
        }
    }

    private static boolean permissionExists(String name) {
        Integer minSdk = (Integer) MinSdkPermission.get(name);
        return minSdk == null || minSdk <= Build.VERSION.SDK_INT;
    }
}
