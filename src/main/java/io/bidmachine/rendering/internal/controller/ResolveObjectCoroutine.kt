/*
 * Resolves the controller's target for key, verifies it against type, and posts a task applying
 * tag to it as a StringAcceptor. A missing or mismatched target is reported to the controller with
 * source and key.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.StringAcceptor
import io.bidmachine.rendering.internal.Task
import io.bidmachine.rendering.utils.MainThreadExecutor
import io.bidmachine.util.ClassCaster

internal class ResolveObjectCoroutine(
    private val controller: AdPhaseControllerImpl,
    private val key: String,
    private val source: String,
    private val type: Class<*>,
    private val tag: String
) {

    suspend fun resolveObject() {
        val target = controller.findTarget(key)
        if (target == null) {
            controller.reportMissing(source, key)
            return
        }
        val stringAcceptor = ClassCaster.cast(type, target)
        if (stringAcceptor == null) {
            controller.reportMismatch(source, key, type.simpleName)
            return
        }
        // The posted string is tag, not key or source; the cast in onRun throws if the target is
        // not a StringAcceptor.
        MainThreadExecutor.post(ApplyStringRunnable(stringAcceptor, tag))
    }

    private class ApplyStringRunnable(
        private val target: Any,
        private val value: String
    ) : Task {

        override fun onRun() {
            (target as StringAcceptor).apply(value)
        }
    }
}
