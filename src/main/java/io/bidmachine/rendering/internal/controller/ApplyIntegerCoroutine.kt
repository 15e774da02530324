/*
 * Finds the controller's target for key, checks it against type, and posts a task handing value to
 * it as an IntegerAcceptor. A missing or mismatched target is reported to the controller with
 * source and key.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.IntegerAcceptor
import io.bidmachine.rendering.internal.Task
import io.bidmachine.rendering.utils.MainThreadExecutor
import io.bidmachine.util.ClassCaster

internal class ApplyIntegerCoroutine(
    private val controller: AdPhaseControllerImpl,
    private val key: String,
    private val source: String,
    private val type: Class<*>,
    private val value: Int?
) {

    suspend fun applyInteger() {
        val target = controller.findTarget(key)
        if (target == null) {
            controller.reportMissing(source, key)
            return
        }
        val acceptor = ClassCaster.cast(type, target)
        // A null cast result counts as a type mismatch and ends the call without posting any task.
        if (acceptor == null) {
            controller.reportMismatch(source, key, type.simpleName)
            return
        }
        MainThreadExecutor.post(ApplyIntegerRunnable(acceptor, value))
    }

    private class ApplyIntegerRunnable(
        private val target: Any,
        private val value: Int?
    ) : Task {

        /**
         * The cast here throws ClassCastException if the target is not an IntegerAcceptor.
         */
        override fun onRun() {
            (target as IntegerAcceptor).apply(value)
        }
    }
}
