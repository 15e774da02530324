/*
 * Casts its target to Refreshable and refreshes it; a target of another type throws
 * ClassCastException.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.Refreshable
import io.bidmachine.rendering.internal.Task

    class RefreshTaskD(private val target: Any) : Task {
        override fun onRun() {
            (target as Refreshable).refresh()
        }
    }
