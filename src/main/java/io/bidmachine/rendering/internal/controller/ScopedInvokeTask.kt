/*
 * Casts its target to Stateful and sets its active flag to the stored value; a target of another
 * type throws ClassCastException.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.Stateful
import io.bidmachine.rendering.internal.Task
import kotlinx.coroutines.CoroutineScope

        class ScopedInvokeTask(
            private val target: Any,
            private val scope: CoroutineScope,
            private val active: Boolean,
        ) : Task {
            override fun onRun() {
                (target as Stateful).setActive(active)
            }
        }
