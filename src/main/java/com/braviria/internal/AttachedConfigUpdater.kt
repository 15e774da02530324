/*
 * A Runnable that reads the banner's screen orientation and display rotation type. It stores both
 * on the banner's view model and posts an OrientationChangedEvent only when either value differs
 * from the stored one.
 */
package com.braviria.internal

internal class AttachedConfigUpdater(
    private val banner: BannerAdView,
) : Runnable {

    override fun run() {
        // It does nothing while the banner is detached from a window.
        if (!banner.isAttachedToWindow) return
        try {
            val mode = AppUtils.getScreenOrientation(banner.resources)
            val loadState = AppUtils.getDisplayRotationType(banner.context)
            // When viewModel is null, nothing is stored or posted.
            banner.viewModel?.run {
                // Nothing to report when neither value has changed
                if (mode == this.mode && loadState == this.loadState) return
                this.mode = mode
                this.loadState = loadState
                postEvent(OrientationChangedEvent(mode, loadState))
            }
        } catch (e: Exception) {
            AdsLogger.ADS.error(e) { "Can't update mode" }
        }
    }

}
