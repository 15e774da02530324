/*
 * Handles the outcome of a click. On success it launches a ScopedStateResolve on the controller's
 * scope with its main dispatcher, then dismisses the placement in every case.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.ResultCallback
import io.bidmachine.rendering.internal.Stateful
import io.bidmachine.rendering.model.AdState
import io.bidmachine.util.StateResult
import kotlinx.coroutines.launch

/**
 * Called when a click has been resolved
 */
internal class ClickResolveCallback(
    private val controller: AdPhaseControllerImpl,
    private val componentId: String,
    private val adState: AdState,
) : ResultCallback<StateResult> {

    override fun accept(input: StateResult) {
        // Only a successful result resolves component state; a failed one goes straight to
        // dismissal.
        if (input.success()) {
            controller.scope.launch(
                context = controller.dispatchers.main,
                block = ScopedStateResolve(
                    controller = controller,
                    componentId = componentId,
                    methodName = "onClickResolved",
                    clazz = Stateful::class.java,
                    state = input,
                    adState = adState,
                ),
            )
        }

        // This runs for success and failure alike; when placementController is null, nothing is
        // dismissed.
        controller.placementController?.dismiss()
    }
}
