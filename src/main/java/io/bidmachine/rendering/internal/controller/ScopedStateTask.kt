/*
 * Casts its target to Stateful and applies the state with the result's value, read when the task
 * runs rather than when it is queued.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.Stateful
import io.bidmachine.rendering.internal.Task
import io.bidmachine.rendering.model.AdState
import io.bidmachine.util.StateResult
import kotlinx.coroutines.CoroutineScope

class ScopedStateTask(
    private val target: Any,
    private val scope: CoroutineScope,
    private val result: StateResult,
    private val state: AdState,
) : Task {
    override fun onRun() {
        (target as Stateful).applyState(result.getValue(), state)
    }
}
