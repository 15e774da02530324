package com.braviria.ads

import com.braviria.internal.InterstitialAdLoader

/**
 * An interface used to show interstitial ad.
 */
interface InterstitialAd : Advertising {

    /**
     * This listener's events are forwarded to the SDK client to react to ad showing process.
     *
     * The implementation can reference a listener in order to propagate ad state's changes to the SDK user
     */
    var onAdShowListener: InterstitialAdShowListener?

    public companion object {

        /**
         * Method to load interstitial ad
         *
         * @param callback Callback, that is propagated with [InterstitialAdLoadCallback.onAdLoaded] and
         *                 [InterstitialAdLoadCallback.onAdLoadFailed]
         */
        @JvmStatic
        public fun load(callback: InterstitialAdLoadCallback) {
            // This explicit one-argument overload gives Java callers a way to omit the request.
            // @JvmStatic alone does not generate overloads for default parameters.
            return load(null, callback)
        }

        /**
         * Method to load interstitial ad
         *
         * @param request Ad request, that is used for currently loading ad
         * @param callback Callback, that is propagated with [InterstitialAdLoadCallback.onAdLoaded] and
         *                 [InterstitialAdLoadCallback.onAdLoadFailed]
         */
        @JvmStatic
        public fun load(request: AdRequest? = null, callback: InterstitialAdLoadCallback) {
            // Each call creates a new loader, so concurrent loads never share loader state. A null
            // request means no ad unit ID or additional data is given.
            InterstitialAdLoader().load(request, callback)
        }
    }
}
