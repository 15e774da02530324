/*
 * Task that casts its untyped target to AdFormElement and calls dismiss when run; other targets
 * throw ClassCastException.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.AdFormElement
import io.bidmachine.rendering.internal.Task

internal class FirstDismissRunnable(
    private val target: Any
) : Task {

    override fun onRun() {
        (target as AdFormElement).dismiss()
    }
}
