/*
 * Task that reports progress to a component by casting its target to Progressive and calling
 * update with position, duration and volume as given; the cast throws for any other target type.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.Progressive
import io.bidmachine.rendering.internal.Task2
import kotlinx.coroutines.CoroutineScope

internal class UpdateRunnable(
    private val target: Any,
    private val scope: CoroutineScope,
    private val position: Long,
    private val duration: Long,
    private val volume: Float,
) : Task2 {

    override fun onRun() {
        (target as Progressive).update(position, duration, volume)
    }
}
