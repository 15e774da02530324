/*
 * Stores the constructor's timestamp under tsLastClient in preferences; apply writes it
 * asynchronously.
 */
package com.braviria.internal

internal class SaveLastClientTimestamp(
    private val storage: PrefsHolder,
    private val timestamp: Long
) {
    suspend fun save() {
        storage.prefs
            .edit().putLong("tsLastClient", timestamp)
            .apply()
    }
}
