/*
 * Each invocation builds a new AdformController, usable wherever a zero-argument factory of
 * AdPhaseControllerImpl.AdformController is expected.
 */
package io.bidmachine.rendering.internal.controller

internal class CreateAdformControllerReference(
    private val controller: AdPhaseControllerImpl
) : () -> AdPhaseControllerImpl.AdformController {

    override fun invoke(): AdPhaseControllerImpl.AdformController {
        return io.bidmachine.rendering.internal.controller.AdformController()
    }
}
