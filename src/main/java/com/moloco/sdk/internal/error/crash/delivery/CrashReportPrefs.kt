/*
 * Stores one three-state flag in private SharedPreferences that tells the upload worker whether
 * crash delivery is allowed. The flag is true or false once written, and null when it was never
 * written or cannot be read.
 */
package com.moloco.sdk.internal.error.crash.delivery

import android.content.Context
import android.content.SharedPreferences

/**
 * Crash-report delivery preferences that WorkManager code needs to observe.
 */
internal object CrashReportPrefs {

    internal const val PREFS_NAME: String = "moloco_crash_reporting"

    private const val PREF_DELIVERY_ENABLED: String = "wm_delivery_enabled"

    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun setDeliveryEnabled(context: Context, enabled: Boolean) {
        // Write failures are ignored. apply updates the in-memory value at once and writes to disk
        // in the background.
        runCatching {
            getPreferences(context).edit()
                .putBoolean(PREF_DELIVERY_ENABLED, enabled)
                .apply()
        }
    }

    /**
     * Returns null both when the key was never set and when reading throws, and the worker treats
     * both cases as config not yet known and retries.
     */
    fun isDeliveryEnabled(context: Context): Boolean? =
        runCatching {
            val prefs = getPreferences(context)
            if (prefs.contains(PREF_DELIVERY_ENABLED)) {
                prefs.getBoolean(PREF_DELIVERY_ENABLED, false)
            } else {
                null
            }
        }.getOrNull()
}
