package com.braviria.internal

import com.braviria.ads.AdRequest
import com.braviria.ads.AptError
import com.braviria.ads.InterstitialAd
import com.braviria.ads.InterstitialAdLoadCallback
import com.braviria.ads.InterstitialAdShowListener

/** An interstitial ad: loads itself into the cache and shows through BraviriaActivity. */
internal class InterstitialAdLoader : BaseAdvertising(), InterstitialAd {
    override val adType: AdType = AdType.INTERSTITIAL

    override var onAdShowListener: InterstitialAdShowListener? = null
        set(value) {
            field = value
            listener = value?.let { InterstitialAdListenerAdapter(this, it) }
        }

    fun load(request: AdRequest?, callback: InterstitialAdLoadCallback) = loadAdvertising(request, callback)
}

/** Passes an interstitial's show results to its listener, on the main thread. */
internal class InterstitialAdListenerAdapter(
    private val ad: InterstitialAdLoader,
    private val listener: InterstitialAdShowListener,
) : ShowCallback {
    override fun notifyDismissed() {}
    override fun notifyShowSucceeded() {}
    override fun notifyRewarded() {}
    override fun notifyStarted() {}
    override fun notifyEnded() {}
    override fun notifyDisplayed() = runOnMain { listener.onAdDisplayed(ad) }
    override fun notifyHidden() = runOnMain { listener.onAdHidden(ad) }
    override fun notifyClicked() = runOnMain { listener.onAdClicked(ad) }
    override fun notifyDisplayFailed(error: AptError) = runOnMain { listener.onAdDisplayFailed(ad, error) }
}
