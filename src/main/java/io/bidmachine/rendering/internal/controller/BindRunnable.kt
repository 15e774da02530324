/*
 * Task that pushes an IabModel into a component by casting its target to AdFormElement and calling
 * setModel.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.iab.utils.IabModel
import io.bidmachine.rendering.internal.AdFormElement
import io.bidmachine.rendering.internal.Task2
import kotlinx.coroutines.CoroutineScope

internal class BindRunnable(
    private val target: Any,
    private val scope: CoroutineScope,
    private val model: IabModel,
) : Task2 {

    /**
     * The cast throws if the target is not an AdFormElement, and nothing here catches it.
     */
    override fun onRun() {
        (target as AdFormElement).setModel(model)
    }
}
