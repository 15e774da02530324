/*
 * Forwards show callbacks to a RewardedAdShowListener, posting each one through runOnMain and
 * passing the RewardedAdLoader as the ad. Started, ended and show-succeeded events reach only
 * listeners that are also ExtendedRewardedAdShowListener; other listeners never receive them.
 */
package com.braviria.internal

import com.braviria.ads.AptError
import com.braviria.ads.RewardedAdShowListener
import com.braviria.internal.mediation.ExtendedRewardedAdShowListener

@PublishedApi
internal class RewardedAdListenerAdapter(
    private val ad: RewardedAdLoader,
    private val listener: RewardedAdShowListener,
) : ShowCallback {

    /**
     * Dismissal is not forwarded to the listener.
     */
    override fun notifyDismissed() {
    }

    override fun notifyShowSucceeded() {
        (listener as? ExtendedRewardedAdShowListener)?.let { aptListener ->
            runOnMain { aptListener.onAdShowSucceeded() }
        }
    }

    override fun notifyDisplayed() {
        runOnMain { listener.onAdDisplayed(ad) }
    }

    override fun notifyHidden() {
        runOnMain { listener.onAdHidden(ad) }
    }

    override fun notifyClicked() {
        runOnMain { listener.onAdClicked(ad) }
    }

    override fun notifyRewarded() {
        runOnMain { listener.onRewarded(ad) }
    }

    override fun notifyStarted() {
        (listener as? ExtendedRewardedAdShowListener)?.let { aptListener ->
            runOnMain { aptListener.onAdStarted() }
        }
    }

    override fun notifyEnded() {
        (listener as? ExtendedRewardedAdShowListener)?.let { aptListener ->
            runOnMain { aptListener.onAdEnded() }
        }
    }

    override fun notifyDisplayFailed(error: AptError) {
        runOnMain { listener.onAdDisplayFailed(ad, error) }
    }
}
