/*
 * Each invocation creates a new PhaseState through the controller's inner-class constructor,
 * serving as a zero-argument factory.
 */
package io.bidmachine.rendering.internal.controller

internal class CreatePhaseStateReference(
    private val controller: AdPhaseControllerImpl
) : () -> AdPhaseControllerImpl.PhaseState {

    override fun invoke(): AdPhaseControllerImpl.PhaseState {
        return controller.PhaseState()
    }
}
