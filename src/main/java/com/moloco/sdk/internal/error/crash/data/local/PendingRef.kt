/*
 * Holds a pending crash row's id, event id and timestamp.
 */
package com.moloco.sdk.internal.error.crash.data.local

internal class PendingRef(
    val rowId: Long,
    val eventId: String,
    val timestamp: Long
)
