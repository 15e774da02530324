/*
 * Finds a component by id, checks it against clazz and queues an UpdateRunnable with the position,
 * duration and volume through MainThreadExecutor. A missing or mistyped component is logged, and
 * nothing is queued.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.utils.MainThreadExecutor
import io.bidmachine.util.ClassCaster
import kotlinx.coroutines.CoroutineScope

/**
 * This invokeCoroutine overload is chosen by its position, duration and volume parameters.
 */
internal suspend fun CoroutineScope.invokeCoroutine(
    controller: AdPhaseControllerImpl,
    componentId: String,
    methodName: String,
    clazz: Class<*>,
    position: Long,
    duration: Long,
    volume: Float,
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
        UpdateRunnable(
            target = target,
            scope = this,
            position = position,
            duration = duration,
            volume = volume,
        )
    )
}
