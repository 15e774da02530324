/*
 * Finds a component by id, checks its type against clazz and queues a SeekRunnable carrying the
 * requested position through MainThreadExecutor. A missing or mistyped component is logged, and
 * the call returns without queuing.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.utils.MainThreadExecutor
import io.bidmachine.util.ClassCaster
import kotlinx.coroutines.CoroutineScope

/**
 * This invokeCoroutine overload is chosen by its single Long position parameter.
 */
internal suspend fun CoroutineScope.invokeCoroutine(
    controller: AdPhaseControllerImpl,
    componentId: String,
    methodName: String,
    clazz: Class<*>,
    position: Long,
) {
    val value = controller.getComponent(componentId)
    if (value == null) {
        controller.logMissingComponent(methodName, componentId)
        return
    }
    val target = ClassCaster.cast(clazz, value)
    if (target == null) {
        controller.logWrongComponentType(methodName, componentId, clazz.simpleName)
        return
    }
    MainThreadExecutor.execute(
        SeekRunnable(
            target = target,
            scope = this,
            position = position,
        )
    )
}
