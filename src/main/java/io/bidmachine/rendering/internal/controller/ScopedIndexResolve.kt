package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.utils.MainThreadExecutor
import io.bidmachine.util.ClassCaster
import kotlinx.coroutines.CoroutineScope

    /**
     * Looks up the element by id, casts it to [clazz] and posts the value to the main thread.
     */
    internal suspend fun CoroutineScope.resolveAndAccept(
        controller: AdPhaseControllerImpl,
        elementId: String,
        action: String,
        clazz: Class<*>,
        value: Int?,
    ) {
        val element = controller.findElement(elementId)
        // An unknown id is only reported to the controller; the value is not posted.
        if (element == null) {
            controller.onElementNotFound(action, elementId)
            return
        }
        val target = ClassCaster.castOrNull(clazz, element)
        // A type mismatch is reported with clazz.simpleName, and the value is dropped.
        if (target == null) {
            controller.onElementTypeMismatch(action, elementId, clazz.simpleName)
            return
        }
        // A null value is posted as is; no default is substituted.
        MainThreadExecutor.execute(
            ScopedIndexTask(target, this, value)
        )
    }
