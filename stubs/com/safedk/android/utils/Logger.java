// Stand-in for SafeDK's build-time logger (not served): it writes to the Android log.
package com.safedk.android.utils;

public final class Logger {
    public static void d(String message) {
        android.util.Log.d("SafeDK", message);
    }
}
