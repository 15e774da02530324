/*
 * Task that moves a component to a position by casting its target to Stoppable and calling seekTo;
 * the position is passed through unchanged.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.Stoppable
import io.bidmachine.rendering.internal.Task2
import kotlinx.coroutines.CoroutineScope

internal class SeekRunnable(
    private val target: Any,
    private val scope: CoroutineScope,
    private val position: Long,
) : Task2 {

    override fun onRun() {
        (target as Stoppable).seekTo(position)
    }
}
