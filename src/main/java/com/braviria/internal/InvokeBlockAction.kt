/*
 * Calls the plain block directly each time run is invoked. It never suspends.
 */
package com.braviria.internal

internal class InvokeBlockAction(private val block: () -> Unit) {

    suspend fun run() {
        block()
    }
}
