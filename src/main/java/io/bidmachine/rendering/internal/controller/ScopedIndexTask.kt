/*
 * Casts its target to IntegerAcceptor and passes it the stored value unchanged, null included; a
 * target of another type throws ClassCastException.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.IntegerAcceptor
import io.bidmachine.rendering.internal.Task
import kotlinx.coroutines.CoroutineScope

        class ScopedIndexTask(
            private val target: Any,
            private val scope: CoroutineScope,
            private val value: Int?,
        ) : Task {
            override fun onRun() {
                (target as IntegerAcceptor).accept(value)
            }
        }
