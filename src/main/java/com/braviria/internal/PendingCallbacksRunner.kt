package com.braviria.internal

internal class PendingCallbacksRunner(
    private val dispatcher: AdController
) {

    suspend fun run() {
        // Running and clearing happen under one lock, so additions made under that lock are
        // neither lost nor run twice.
        synchronized(dispatcher.callbacks) {
            dispatcher.callbacks.forEach { callback -> callback() }
            dispatcher.callbacks.clear()
        }
    }
}
