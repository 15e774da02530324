package com.braviria.internal.mediation

import com.braviria.InternalAPI
import com.braviria.ads.RewardedAdShowListener

/**
 * A rewarded show listener of a mediation adapter that also hears when the show succeeded and
 * when the ad's video starts and ends.
 */
@InternalAPI
public interface ExtendedRewardedAdShowListener : RewardedAdShowListener {
    public fun onAdShowSucceeded()

    public fun onAdStarted()

    public fun onAdEnded()
}
