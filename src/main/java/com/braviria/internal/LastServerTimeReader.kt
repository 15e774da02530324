/*
 * Returns the stored tsLastServer value from lazy preferences, or 0 if never saved.
 */
package com.braviria.internal

import android.content.SharedPreferences

internal class LastServerTimeReader(private val prefsProvider: Lazy<SharedPreferences>) {
  fun read(): Long =
    prefsProvider.value.getLong("tsLastServer", 0L)
}
