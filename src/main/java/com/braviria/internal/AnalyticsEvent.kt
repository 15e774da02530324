/*
 * Describes one analytics event; the secondary constructor stamps it with a random UUID and the
 * current wall-clock time in milliseconds.
 */
package com.braviria.internal

import java.util.UUID

internal data class AnalyticsEvent(
    val name: String,
    val id: String,
    val time: Long,
    val params: Map<String, Any>?
) {
    constructor(name: String, params: Map<String, Any>? = null) : this(
        name,
        UUID.randomUUID().toString(),
        System.currentTimeMillis(),
        params
    )

    override fun toString(): String {
        return "Event(name=$name, id=$id, time=$time, params=$params)"
    }
}
