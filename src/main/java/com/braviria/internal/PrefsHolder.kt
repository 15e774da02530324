package com.braviria.internal

import android.content.SharedPreferences

/**
 * Lazy, so SharedPreferences load only on first access to value.
 */
class PrefsHolder(val prefsProvider: Lazy<SharedPreferences>)
