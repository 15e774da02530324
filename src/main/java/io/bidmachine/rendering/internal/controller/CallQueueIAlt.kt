/*
 * Casts its target to AdFormElement and invalidates it; a target of another type throws
 * ClassCastException.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.AdFormElement
import io.bidmachine.rendering.internal.Task

    class CallQueueIAlt(private val target: Any) : Task {
        override fun onRun() {
            (target as AdFormElement).invalidate()
        }
    }
