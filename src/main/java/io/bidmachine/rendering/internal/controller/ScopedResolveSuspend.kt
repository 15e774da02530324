package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.utils.MainThreadExecutor
import io.bidmachine.util.ClassCaster
import kotlinx.coroutines.CoroutineScope

    /**
     * Looks up the element by id, casts it to [clazz] and posts the activation change to the main thread.
     */
    internal suspend fun CoroutineScope.resolveAndActivate(
        controller: AdPhaseControllerImpl,
        elementId: String,
        action: String,
        clazz: Class<*>,
        active: Boolean,
    ) {
        val element = controller.findElement(elementId)
        // An unknown id is only reported to the controller; nothing is posted.
        if (element == null) {
            controller.onElementNotFound(action, elementId)
            return
        }
        val target = ClassCaster.castOrNull(clazz, element)
        // A type mismatch is reported with clazz.simpleName, and the activation change is skipped.
        if (target == null) {
            controller.onElementTypeMismatch(action, elementId, clazz.simpleName)
            return
        }
        // active is captured now and applied later, when the main thread runs the task.
        MainThreadExecutor.execute(
            ScopedInvokeTask(target, this, active)
        )
    }
