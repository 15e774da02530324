/*
 * Resolves the controller's target for key, verifies it against type, and posts a task that
 * releases it as a Releasable. A missing or mismatched target is reported to the controller
 * instead.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.Task
import io.bidmachine.rendering.utils.MainThreadExecutor
import io.bidmachine.rendering.utils.Releasable
import io.bidmachine.util.ClassCaster

internal class ReleaseCoroutine(
    private val controller: AdPhaseControllerImpl,
    private val key: String,
    private val source: String,
    private val type: Class<*>
) {

    suspend fun release() {
        val target = controller.findTarget(key)
        if (target == null) {
            controller.reportMissing(source, key)
            return
        }
        val releasable = ClassCaster.cast(type, target)
        if (releasable == null) {
            controller.reportMismatch(source, key, type.simpleName)
            return
        }
        // Only the task is posted here; the release itself happens when MainThreadExecutor runs
        // it.
        MainThreadExecutor.post(ReleaseRunnable(releasable))
    }

    private class ReleaseRunnable(
        private val target: Any
    ) : Task {

        override fun onRun() {
            (target as Releasable).release()
        }
    }
}
