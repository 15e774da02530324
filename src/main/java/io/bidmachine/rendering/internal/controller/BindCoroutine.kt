/*
 * Resolves a component by id, checks it against the requested class and queues a BindRunnable
 * through MainThreadExecutor to give it the IabModel. Unlike the animate path, a missing or
 * mismatched component is only logged, with no callback to the caller.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.iab.utils.IabModel
import io.bidmachine.rendering.utils.MainThreadExecutor
import io.bidmachine.util.ClassCaster
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.invokeCoroutine(
    controller: AdPhaseControllerImpl,
    componentId: String,
    methodName: String,
    clazz: Class<*>,
    model: IabModel,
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
        BindRunnable(
            target = target,
            scope = this,
            model = model,
        )
    )
}
