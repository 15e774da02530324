/*
 * Runs a leave animation on a component that must be an AdformHolder, passing the spec and
 * completion callback through.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.Task2
import io.bidmachine.rendering.internal.adform.AdformHolder
import io.bidmachine.rendering.model.animation.AnimationSpec
import kotlinx.coroutines.CoroutineScope

internal class AnimateRunnable(
    private val target: Any,
    private val scope: CoroutineScope,
    private val onFailure: () -> Unit,
    private val spec: AnimationSpec,
    private val onComplete: () -> Unit,
) : Task2 {

    override fun onRun() {
        // A target that is not an AdformHolder makes this cast throw, and that error also goes
        // through the catch block.
        try {
            (target as AdformHolder).animate(
                isLeave = true,
                spec = spec,
                onComplete = onComplete,
            )
        } catch (error: Throwable) {
            // Any error from onFailure is ignored, so the original animation error is the one
            // rethrown from onRun.
            try {
                onFailure()
            } catch (ignored: Throwable) {
            }
            throw error
        }
    }
}
