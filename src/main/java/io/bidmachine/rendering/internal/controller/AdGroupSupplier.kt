/*
 * Builds a fresh AdGroup from the phase params' group params each time the supplier is invoked.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.groups.AdGroup
import io.bidmachine.rendering.model.AdPhaseParams

internal class AdGroupSupplier(private val params: AdPhaseParams) : Function0<AdGroup> {

    override fun invoke(): AdGroup {
        return AdGroup(params.getGroupParams())
    }
}
