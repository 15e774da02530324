/*
 * Task that casts its untyped target to Notifiable and calls onNotify when run; other targets
 * throw ClassCastException.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.Notifiable
import io.bidmachine.rendering.internal.Task

internal class NotifyRunnableTwo(
    private val target: Any
) : Task {

    override fun onRun() {
        (target as Notifiable).onNotify()
    }
}
