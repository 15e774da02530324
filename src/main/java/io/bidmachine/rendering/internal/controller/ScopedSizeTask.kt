/*
 * Casts its target to Releasable and calls release with the stored flag; other types throw
 * ClassCastException.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.Task
import io.bidmachine.rendering.utils.Releasable
import kotlinx.coroutines.CoroutineScope

class ScopedSizeTask(
    private val target: Any,
    private val scope: CoroutineScope,
    private val flag: Boolean,
) : Task {
    override fun onRun() {
        (target as Releasable).release(flag)
    }
}
