/*
 * Exposes the banner's current visibility percentage as a Float supplier.
 */
package com.braviria.internal

internal class VisibilityPercentageProvider(private val view: BannerAdView) : () -> Float {
    override fun invoke() = view.getVisibilityPercentage()
}
