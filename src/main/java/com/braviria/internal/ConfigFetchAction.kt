/*
 * Passes its one pending request to the queue's enqueue when run.
 */
package com.braviria.internal

internal class ConfigFetchAction(
    private val owner: MessageSendingQueue,
    private val request: PendingRequest
) {
    suspend fun run() {
        owner.enqueue(request)
    }
}
