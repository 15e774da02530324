package com.braviria.internal

import android.content.SharedPreferences

/** Reads the IAB consent values that a consent platform keeps in the default preferences. */
internal class ConsentManager(val prefsProvider: Lazy<SharedPreferences>) {
    fun isGdprApplies(): Boolean = prefsProvider.value.getInt("IABTCF_gdprApplies", 0) == 1
}
