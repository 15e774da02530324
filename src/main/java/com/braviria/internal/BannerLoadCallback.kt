/*
 * Routes ad-load results to a BannerAdView. A successful load asks the banner to load that bid,
 * and a failure goes to the banner's listener on the main dispatcher. Both results are ignored
 * once the banner's isDestroyed flag is set.
 */
package com.braviria.internal

import com.braviria.ads.AdLoadCallback
import com.braviria.ads.Advertising
import com.braviria.ads.AptError

internal class BannerLoadCallback(
    private val banner: BannerAdView
) : AdLoadCallback<Advertising> {

    override fun onAdLoaded(advertising: Advertising) {
        // The cast throws ClassCastException for any Advertising that is not a BaseAdvertising.
        advertising as BaseAdvertising
        if (!banner.isDestroyed.get()) {
            // withOmidSdk falls back to false when bid is null, but idBid!! throws
            // NullPointerException when bid or idBid is null.
            banner.loadBanner(
                advertising.bid?.withOmidSdk ?: false,
                advertising.bid?.idBid!!
            )
        }
    }

    override fun onAdLoadFailed(error: AptError) {
        if (!banner.isDestroyed.get()) {
            // The listener call is posted to the main dispatcher instead of running on the
            // caller's thread.
            CoroutineDispatchers.main.execute { notifyLoadFailed(banner, error) }
        }
    }

    private companion object {

        fun notifyLoadFailed(banner: BannerAdView, e: AptError) {
            banner.advertising.bannerListener?.onAdLoadFailed(banner.bannerView, e)
        }

    }

}
