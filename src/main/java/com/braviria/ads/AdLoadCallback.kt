package com.braviria.ads

/**
 * Hears the end of an ad load: the loaded ad, or the error that stopped it.
 */
public interface AdLoadCallback<T : Advertising> {
    public fun onAdLoaded(advertising: T)

    public fun onAdLoadFailed(error: AptError)
}

/** Hears the end of an [InterstitialAd.load]. */
public interface InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>

/** Hears the end of a [RewardedAd.load]. */
public interface RewardedAdLoadCallback : AdLoadCallback<RewardedAd>
