package com.braviria.ads

import com.braviria.internal.RewardedAdLoader

/**
 * An interface used to show rewarded ad.
 */
interface RewardedAd : Advertising {

    /**
     * This listener's events are forwarded to the SDK client to react to ad showing process.
     *
     * The implementation can reference a listener in order to propagate ad state's changes to the SDK user
     */
    var onAdShowListener: RewardedAdShowListener?

    public companion object {

        /**
         * Method to load rewarded ad
         *
         * @param callback Callback, that is propagated with [RewardedAdLoadCallback.onAdLoaded] and
         *                 [RewardedAdLoadCallback.onAdLoadFailed]
         */
        @JvmStatic
        public fun load(callback: RewardedAdLoadCallback) {
            // This explicit one-argument overload gives Java callers a way to omit the request,
            // since default parameters produce no extra overloads here.
            return load(null, callback)
        }

        /**
         * Method to load rewarded ad
         *
         * @param request Ad request, that is used for currently loading ad
         * @param callback Callback, that is propagated with [RewardedAdLoadCallback.onAdLoaded] and
         *                 [RewardedAdLoadCallback.onAdLoadFailed]
         */
        @JvmStatic
        public fun load(request: AdRequest? = null, callback: RewardedAdLoadCallback) {
            // Each call creates a new RewardedAdLoader, so separate loads never share one. A null
            // request carries no ad unit ID or additional data.
            RewardedAdLoader().load(request, callback)
        }
    }
}
