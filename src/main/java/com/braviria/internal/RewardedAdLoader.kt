package com.braviria.internal

import com.braviria.ads.AdRequest
import com.braviria.ads.RewardedAd
import com.braviria.ads.RewardedAdLoadCallback
import com.braviria.ads.RewardedAdShowListener

/** A rewarded ad: loads itself into the cache and shows through BraviriaActivity. */
internal class RewardedAdLoader : BaseAdvertising(), RewardedAd {
    override val adType: AdType = AdType.REWARDED

    override var onAdShowListener: RewardedAdShowListener? = null
        set(value) {
            field = value
            listener = value?.let { RewardedAdListenerAdapter(this, it) }
        }

    fun load(request: AdRequest?, callback: RewardedAdLoadCallback) = loadAdvertising(request, callback)
}
