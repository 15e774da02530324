/*
 * Task that casts its target to Notifiable and calls notifyListener, the same action CloseRunnable
 * performs.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.Notifiable
import io.bidmachine.rendering.internal.Task2

internal class StopRunnable(
    private val target: Any,
) : Task2 {

    override fun onRun() {
        (target as Notifiable).notifyListener()
    }
}
