/*
 * Keeps one random UUID string until reset, creating it lazily with double-checked locking on a
 * volatile field so concurrent callers get the same id.
 */
package com.ironsource.adapters.custom.mrgs

import java.util.UUID

internal class WaterfallIdManager {

    @Volatile
    private var uuid: UUID? = null

    fun getOrCreate(): String? {
        var uuid = uuid
        if (uuid != null) return uuid.toString()

        synchronized(this) {
            uuid = this.uuid
            if (uuid == null) {
                this.uuid = UUID.randomUUID()
                uuid = this.uuid
            }
        }

        return uuid?.toString()
    }

    fun reset() {
        if (uuid != null) {
            synchronized(this) {
                uuid = null
            }
        }
    }
}
