/*
 * Task that casts its target to Executable and calls execute on it; the cast throws for any other
 * type.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.Executable
import io.bidmachine.rendering.internal.Task2
import kotlinx.coroutines.CoroutineScope

internal class ExecuteRunnable(
    private val target: Any,
    private val scope: CoroutineScope,
) : Task2 {

    override fun onRun() {
        (target as Executable).execute()
    }
}
