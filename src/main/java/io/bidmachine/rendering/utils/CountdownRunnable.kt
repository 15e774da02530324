/*
 * Wraps a task so that it runs only once run has been called remaining times; every later call
 * runs it too.
 */
package io.bidmachine.rendering.utils

import java.util.concurrent.atomic.AtomicInteger

internal class CountdownRunnable(
    remaining: Int,
    private val task: Runnable
) : Runnable {

    private val remaining = AtomicInteger(remaining)

    override fun run() {
        if (remaining.decrementAndGet() > 0) {
            return
        }
        task.run()
    }
}
