/*
 * Resolves an element for a state action and queues a ScopedStateTask on the main thread; a
 * missing or mistyped element is reported to the controller and nothing is posted.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.model.AdState
import io.bidmachine.rendering.utils.MainThreadExecutor
import io.bidmachine.util.ClassCaster
import io.bidmachine.util.StateResult
import kotlinx.coroutines.CoroutineScope

    /**
     * Looks up the element by id, casts it to [clazz] and posts the state update to the main thread.
     */
    internal suspend fun CoroutineScope.resolveAndApplyState(
        controller: AdPhaseControllerImpl,
        elementId: String,
        action: String,
        clazz: Class<*>,
        result: StateResult,
        state: AdState,
    ) {
        val element = controller.findElement(elementId)
        if (element == null) {
            controller.onElementNotFound(action, elementId)
            return
        }
        // A wrong type gives null here, which is reported with the expected class's simple name.
        val target = ClassCaster.castOrNull(clazz, element)
        if (target == null) {
            controller.onElementTypeMismatch(action, elementId, clazz.simpleName)
            return
        }
        // The task reads the result's value only when it runs.
        MainThreadExecutor.execute(
            ScopedStateTask(target, this, result, state)
        )
    }
