package com.braviria.ads

/**
 * Hears how a rewarded ad's show goes, and when the user earns the reward.
 */
public interface RewardedAdShowListener {
    public fun onAdDisplayed(advertising: RewardedAd)

    public fun onAdDisplayFailed(advertising: RewardedAd, error: AptError)

    public fun onAdClicked(advertising: RewardedAd)

    public fun onAdHidden(advertising: RewardedAd)

    public fun onRewarded(advertising: RewardedAd)
}
