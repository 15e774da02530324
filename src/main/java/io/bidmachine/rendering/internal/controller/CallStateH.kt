/*
 * Casts its target to Stoppable and stops it; other types throw ClassCastException.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.Stoppable
import io.bidmachine.rendering.internal.Task

    class CallStateH(private val target: Any) : Task {
        override fun onRun() {
            (target as Stoppable).stop()
        }
    }
