/*
 * Sends info and error messages to the Android log under one fixed tag, gated by a shared logging
 * switch.
 */
package app.omid.util;

import android.text.TextUtils;
import android.util.Log;

public abstract class OmidLogger {
    public static void logInfo(String str) {
        // Null or empty text is dropped, so only real messages reach the info log.
        if (omid.LogSettings.enabled && !TextUtils.isEmpty(str)) {
            Log.i("OMIDLIB", str);
        }
    }

    public static void logError(String str, Exception exc) {
        if (omid.LogSettings.enabled && !TextUtils.isEmpty(str) || exc != null) {
            Log.e("OMIDLIB", str, exc);
        }
    }
}
