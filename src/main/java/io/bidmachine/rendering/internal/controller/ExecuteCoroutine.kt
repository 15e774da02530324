/*
 * Finds a component by id, checks it against the given class and queues an ExecuteRunnable for it
 * through MainThreadExecutor. When the component is missing or of the wrong type, the failure is
 * logged under methodName and the function returns without queuing anything.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.utils.MainThreadExecutor
import io.bidmachine.util.ClassCaster
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.invokeExecuteCoroutine(
    controller: AdPhaseControllerImpl,
    componentId: String,
    methodName: String,
    clazz: Class<*>,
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
        ExecuteRunnable(
            target = target,
            scope = this,
        )
    )
}
