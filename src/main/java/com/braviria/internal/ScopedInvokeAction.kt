/*
 * Same behaviour as InvokeBlockAction: run just calls the block directly.
 */
package com.braviria.internal

internal class ScopedInvokeAction(private val block: () -> Unit) {

    suspend fun run() {
        block()
    }
}
