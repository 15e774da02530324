/*
 * Lazily creates one random UUID under double-checked locking and returns it as text; reset clears
 * it so the next getOrCreate makes a fresh one.
 */
package com.ironsource.adapters.custom.braviria.internal

import java.util.UUID

internal class WaterfallIdManager {

    @Volatile
    private var uuid: UUID? = null

    fun getOrCreate(): String? {
        return (this.uuid ?: synchronized(this) {
            this.uuid ?: UUID.randomUUID().also { uuid = it }
        }).toString()
    }

    fun reset() {
        if (uuid != null) {
            synchronized(this) {
                uuid = null
            }
        }
    }
}
