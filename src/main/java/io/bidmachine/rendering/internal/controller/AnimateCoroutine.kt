/*
 * Looks up a component by id, checks it against the requested class and hands an AnimateRunnable
 * for it to MainThreadExecutor. A missing or mismatched component is logged and reported through
 * onFailure, and nothing is queued. onComplete reaches the runnable unchanged.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.model.animation.AnimationSpec
import io.bidmachine.rendering.utils.MainThreadExecutor
import io.bidmachine.util.ClassCaster
import kotlinx.coroutines.CoroutineScope

/**
 * One of several invokeCoroutine overloads in this package; its spec and callback parameters
 * select this one.
 */
internal suspend fun CoroutineScope.invokeCoroutine(
    controller: AdPhaseControllerImpl,
    componentId: String,
    methodName: String,
    onFailure: () -> Unit,
    clazz: Class<*>,
    spec: AnimationSpec,
    onComplete: () -> Unit,
) {
    val value = controller.getComponent(componentId)
    if (value == null) {
        controller.logMissingComponent(methodName, componentId)
        onFailure()
        return
    }
    // A null result from the cast counts as a type mismatch.
    val target = ClassCaster.cast(clazz, value)
    if (target == null) {
        controller.logWrongComponentType(methodName, componentId, clazz.simpleName)
        onFailure()
        return
    }
    MainThreadExecutor.execute(
        AnimateRunnable(
            target = target,
            scope = this,
            onFailure = onFailure,
            spec = spec,
            onComplete = onComplete,
        )
    )
}
