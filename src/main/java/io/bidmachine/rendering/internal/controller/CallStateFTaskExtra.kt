/*
 * Casts its target to Stoppable and starts it; a target of another type throws ClassCastException.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.Stoppable
import io.bidmachine.rendering.internal.Task

    class CallStateFTaskExtra(private val target: Any) : Task {
        override fun onRun() {
            (target as Stoppable).start()
        }
    }
