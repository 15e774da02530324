package com.braviria.internal

import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * The SDK's dispatchers: [dispatcher] runs its scopes, [background] its short storage and event
 * work on one thread, [io] blocking calls, [observer] the lifecycle observer.
 */
internal object CoroutineDispatchers {
    val dispatcher: Lazy<CoroutineDispatcher> = lazy { Dispatchers.Default }
    val io: Lazy<CoroutineDispatcher> = lazy { Dispatchers.IO }
    val background: Lazy<CoroutineDispatcher> = lazy { singleThread("Braviria-background") }
    val observer: Lazy<CoroutineDispatcher> = lazy { singleThread("Braviria-observer") }
    val main: Executor = Executor { runOnMain(it::run) }

    private fun singleThread(name: String) =
        Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true } }.asCoroutineDispatcher()
}
