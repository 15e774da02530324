/*
 * Keeps a millisecond watermark in private shared preferences that only moves forward, reading 0
 * when unset.
 */
package com.moloco.sdk.internal.error.crash.anr

import android.content.Context
import android.content.SharedPreferences

internal class SharedPrefsAnrWatermarkStore(
    private val context: Context,
) : AnrWatermarkStore {

    override var watermarkMs: Long
        get() = prefs().getLong(KEY_WATERMARK, 0L)
        set(value) {
            // Equal or smaller values are ignored; e.g. setting 500 over 800 leaves 800. Larger
            // values are written synchronously.
            if (value > watermarkMs) {
                prefs().edit().putLong(KEY_WATERMARK, value).commit()
            }
        }

    private fun prefs(): SharedPreferences = context.getSharedPreferences("moloco_crash_reporting", Context.MODE_PRIVATE)

    private companion object {
        const val KEY_WATERMARK = "anr_watermark_ms"
    }
}
