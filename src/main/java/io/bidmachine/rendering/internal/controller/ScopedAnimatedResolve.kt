package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.model.animation.AnimationSpec
import io.bidmachine.rendering.utils.MainThreadExecutor
import io.bidmachine.util.ClassCaster
import kotlinx.coroutines.CoroutineScope

    /**
     * Looks up the element by id, casts it to [clazz] and posts the animation to the main thread;
     * [onFailure] is invoked when the element can't be resolved.
     */
    internal suspend fun CoroutineScope.resolveAndAnimate(
        controller: AdPhaseControllerImpl,
        elementId: String,
        action: String,
        onFailure: Function0<Unit>,
        clazz: Class<*>,
        animation: AnimationSpec,
        callback: Function0<Unit>,
    ) {
        val element = controller.findElement(elementId)
        if (element == null) {
            controller.onElementNotFound(action, elementId)
            // Here onFailure runs synchronously on the calling coroutine, before anything is
            // posted.
            onFailure.invoke()
            return
        }
        val target = ClassCaster.castOrNull(clazz, element)
        if (target == null) {
            controller.onElementTypeMismatch(action, elementId, clazz.simpleName)
            // A type mismatch also triggers onFailure, so the caller learns of every resolution
            // failure.
            onFailure.invoke()
            return
        }
        // Once the task is posted, onFailure runs only if animate throws on the main thread.
        MainThreadExecutor.execute(
            AnimatedAdformTask(target, this, onFailure, animation, callback)
        )
    }
