package com.braviria.ads

/**
 * Hears a banner's load and what happens to it on screen.
 */
public interface BannerAdListener {
    public fun onAdLoaded(adView: BraviriaBannerView)

    public fun onAdLoadFailed(adView: BraviriaBannerView, error: AptError)

    public fun onAdDisplayed(adView: BraviriaBannerView)

    public fun onAdDisplayFailed(adView: BraviriaBannerView, error: AptError)

    public fun onAdLeftApplication(adView: BraviriaBannerView)

    public fun onAdClicked(adView: BraviriaBannerView)

    public fun onAdHidden(adView: BraviriaBannerView)
}
