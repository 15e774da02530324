package com.braviria.internal

import android.content.SharedPreferences

/**
 * The preferences are held lazily and opened on first access to the value.
 */
internal class RemoteConfigStorage(val prefsProvider: Lazy<SharedPreferences>)
