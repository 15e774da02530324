/*
 * A function object that forwards each invocation to the given AdsFragment's onOrientationChanged.
 */
package com.braviria.internal

internal class OrientationChangedRef(
    private val receiver: AdsFragment,
) : () -> Unit {

    override fun invoke() {
        receiver.onOrientationChanged()
    }

}
