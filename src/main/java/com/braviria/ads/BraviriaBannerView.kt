package com.braviria.ads

import android.content.Context
import android.widget.FrameLayout
import com.braviria.internal.BannerAdView

/**
 * Braviria banner view.
 *
 * @param context Current [Context]
 * @param adUnitId Ad unit ID for this placement.
 * @param adSize Ad size for this ad placement [BraviriaAdSize].
 */
public class BraviriaBannerView(context: Context, adUnitId: String, adSize: BraviriaAdSize) :
    FrameLayout(context) {

    init {
        // Init blocks and property initializers run in declaration order. This block sets
        // wrap-content layout params before BannerAdView below receives `this`.
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
    }

    /**
     * This receives `this` while the banner is still being constructed, so only what was set above
     * is already in place.
     */
    private val view = BannerAdView(this, adUnitId, adSize)

    /**
     * Returns ad view size as instance of [BraviriaAdSize].
     */
    public fun getAdViewSize(): BraviriaAdSize = view.adSize

    /**
     * Sends force destroy advertising view
     */
    public fun destroy() {
        // Destruction is only requested here and finishes asynchronously, so it may not be
        // complete when this returns.
        view.destroyAsync()
    }

    /**
     * load banner ad
     *
     * @param additionalData A custom data associated with a single ad request that can be passed from the publisher
     */
    public fun load(additionalData: Map<String, Any>? = null) {
        // A null map means the load carries no additional data.
        view.loadAd(additionalData)
    }

    /**
     * Sets [BannerAdListener] to this banner ad
     *
     * @see [BannerAdListener]
     */
    public fun setAdListener(listener: BannerAdListener) {
        // This replaces any listener set earlier on the underlying view.
        view.setAdListener(listener)
    }
}
