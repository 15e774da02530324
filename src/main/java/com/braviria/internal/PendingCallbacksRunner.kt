package com.braviria.internal

internal class PendingCallbacksRunner(
    private val dispatcher: AdController
) {

    suspend fun run() {
        // Running, clearing and marking the SDK initialized happen under one lock, so additions
        // made under that lock are neither lost nor run twice, and no adapter is seen initialized
        // before its queued set-up has run.
        synchronized(dispatcher.callbacks) {
            dispatcher.callbacks.forEach { callback -> callback() }
            dispatcher.callbacks.clear()
            dispatcher.initialized.set(true)
        }
    }
}
