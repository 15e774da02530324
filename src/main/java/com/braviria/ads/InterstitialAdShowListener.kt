package com.braviria.ads

/**
 * Hears how an interstitial ad's show goes.
 */
public interface InterstitialAdShowListener {
    public fun onAdDisplayed(advertising: InterstitialAd)

    public fun onAdDisplayFailed(advertising: InterstitialAd, error: AptError)

    public fun onAdClicked(advertising: InterstitialAd)

    public fun onAdHidden(advertising: InterstitialAd)
}
