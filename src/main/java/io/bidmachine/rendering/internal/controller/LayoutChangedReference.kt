/*
 * Zero-argument callback that forwards every invocation to the tracker's onLayoutChanged, so it
 * can be passed as a plain function.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.event.ViewEventTracker

internal class LayoutChangedReference(
    private val receiver: ViewEventTracker
) : () -> Unit {

    override fun invoke() {
        receiver.onLayoutChanged()
    }
}
