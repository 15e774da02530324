/*
 * Casts its target to AdformHolder and runs the given animation with the completion callback; on
 * any error it calls onFailure, then rethrows.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.Task
import io.bidmachine.rendering.internal.adform.AdformHolder
import io.bidmachine.rendering.model.animation.AnimationSpec
import kotlinx.coroutines.CoroutineScope

class AnimatedAdformTask(
    private val target: Any,
    private val scope: CoroutineScope,
    private val onFailure: Function0<Unit>,
    private val animation: AnimationSpec,
    private val callback: Function0<Unit>,
) : Task {
    override fun onRun() {
        try {
            (target as AdformHolder).animate(false, animation, callback)
        } catch (e: Throwable) {
            // Notify the caller about the failure, then propagate the original error
            try {
                onFailure.invoke()
            } catch (ignored: Throwable) {
            }
            // The original error is rethrown even if onFailure itself threw, so that failure never
            // masks it.
            throw e
        }
    }
}
