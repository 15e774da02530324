/*
 * Reads stored timestamps from lazily opened preferences; the client timestamp is 0 when never
 * saved.
 */
package com.braviria.internal

import android.content.SharedPreferences

internal class PrefsHolder(val prefsProvider: Lazy<SharedPreferences>) {
    val prefs: SharedPreferences get() = prefsProvider.value

    fun lastServerTimestamp(): Long = LastServerTimeReader(prefsProvider).read()

    fun lastClientTimestamp(): Long = prefs.getLong("tsLastClient", 0L)
}
