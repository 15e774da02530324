/*
 * On each call, schedules an AttachedConfigUpdater for the banner on its main handler 500 ms
 * later.
 */
package com.braviria.internal

internal class OrientationChangedCallback(
    private val receiver: BannerAdView
) :
    () -> Unit {
    override fun invoke() {
        receiver.also {
            it.mainHandler.postDelayed(AttachedConfigUpdater(it), 500)
        }
    }
}
