/*
 * Adapts a Braviria rewarded ad to the ironSource custom-adapter interface. The constructor reads
 * the instance id from the rewarded-video settings. loadAd builds an AdRequest tagged with an
 * auction id from a manager shared across instances, and keeps the loaded ad. showAd forwards the
 * ad's display, click, reward, close and failure events to the ironSource listener. loadAd must
 * run first, since showAd needs both the ad and the Activity it stores, and releaseMemory clears
 * both.
 */
package com.ironsource.adapters.custom.braviria

import android.app.Activity
import com.braviria.ads.AdRequest
import com.braviria.ads.AptError
import com.braviria.ads.RewardedAd
import com.braviria.ads.RewardedAdLoadCallback
import com.braviria.ads.RewardedAdShowListener
import com.braviria.internal.ads.AdSystem
import com.braviria.internal.utils.auctionId
import com.braviria.internal.utils.instanceName
import com.braviria.internal.utils.mediationNetwork
import com.ironsource.adapters.custom.braviria.internal.WaterfallIdManager
import com.ironsource.mediationsdk.adunit.adapter.BaseRewardedVideo
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.model.NetworkSettings

private const val TAG = "AptCustomRewardedVideo"

class BraviriaCustomRewardedVideo(networkSettings: NetworkSettings) :
    BaseRewardedVideo<BraviriaCustomAdapter>(networkSettings) {

    /**
     * Null when the "cpmValue" setting is missing. loadAd refuses to load when it is null or
     * empty.
     */
    val instanceId: String?
    private var activity: Activity? = null
    /**
     * Set only by a successful load callback. isAdAvailable and showAd both depend on it.
     */
    private var rewardedAd: RewardedAd? = null

    private companion object {
        /**
         * Lives in the companion object, so every instance of this class draws auction ids from
         * the same manager. A reset from any one instance affects all of them.
         */
        val waterfallIdManager = WaterfallIdManager()
    }

    init {
        // Only runs when the base class supplies a network adapter. Otherwise the application
        // settings are not passed on.
        networkAdapter?.appSettings = networkSettings.applicationSettings
        // The instance id is passed in the "cpmValue" setting
        instanceId = this.networkSettings.rewardedVideoSettings
            ?.getString("cpmValue")

        networkAdapter?.log(TAG, "Creating ad $instanceId")
    }

    override fun isAdAvailable(adData: AdData): Boolean {
        // Comparing with true turns the no-ad case (null) into false.
        return rewardedAd?.canShowAd() == true
    }

    override fun releaseMemory() {
        super.releaseMemory()

        networkAdapter?.log(TAG, "Release $instanceId")

        activity = null
        rewardedAd?.release()
        rewardedAd = null

        // Resets the shared manager, so the next getOrCreate call from any instance goes through
        // it again.
        waterfallIdManager.reset()
    }

    override fun loadAd(adData: AdData, activity: Activity, listener: RewardedVideoAdListener) {
        // Stored before the instance check, so showAd uses the Activity from the latest loadAd
        // call even if that load failed.
        this.activity = activity

        val instanceId = instanceId
        if (instanceId.isNullOrEmpty()) {
            val errorType = AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
                .also { networkAdapter?.log(TAG, "Couldn't load rewarded video, cause instance is null or empty.") }
            // Error code 0 marks the missing-instance case, while 1 marks a failure reported by
            // the SDK.
            listener.onAdLoadFailed(
                errorType,
                0,
                "Couldn't load rewarded video, cause instance is null or empty."
            )
            return
        }

        // The request carries the auction id, the instance name from settings, and ironSource as
        // the mediation network.
        val request = AdRequest {
            auctionId = waterfallIdManager.getOrCreate()
            instanceName = instanceId
            mediationNetwork = AdSystem.IRON_SOURCE
        }
        networkAdapter?.log(
            TAG,
            "Loading ad $instanceId, waterfallId: ${request.auctionId}"
        )

        RewardedAd.load(request, object : RewardedAdLoadCallback {
            override fun onAdLoaded(advertising: RewardedAd) {
                networkAdapter?.log(TAG, "ad $instanceId loading is success")
                // The ad is stored before success is reported, so isAdAvailable already returns
                // true when the listener reacts.
                rewardedAd = advertising
                listener.onAdLoadSuccess()
            }

            override fun onAdLoadFailed(error: AptError) {
                val errorType = AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
                    .also { networkAdapter?.log(TAG, "ad $instanceId loading is failed", error) }
                listener.onAdLoadFailed(
                    errorType,
                    1,
                    "Couldn't load rewarded video"
                )
            }
        })
    }

    override fun showAd(adData: AdData, listener: RewardedVideoAdListener) {
        // A local snapshot lets the null check smart-cast.
        val rewarded = rewardedAd
        if (rewarded == null) {
            val errorType = AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
                .also { networkAdapter?.log(TAG, "Couldn't show rewarded video, cause advert is null") }
            listener.onAdShowFailed(
                errorType.ordinal,
                "Couldn't show rewarded video, cause advert is null"
            )
            return
        }

        // The show listener is attached before the Activity check, so it stays on the ad even when
        // showing is refused.
        rewarded.onAdShowListener = object : RewardedAdShowListener {
            override fun onAdDisplayed(advertising: RewardedAd) {
                // A single display event is reported to ironSource as both opened and show
                // success.
                listener.onAdOpened()
                listener.onAdShowSuccess()
            }

            override fun onAdClicked(advertising: RewardedAd) {
                networkAdapter?.log(TAG, "ad $instanceId was clicked")
                listener.onAdClicked()
            }

            // The reward is reported when the ad grants it, before the ad closes.
            override fun onRewarded(advertising: RewardedAd) {
                listener.onAdRewarded()
            }

            override fun onAdHidden(advertising: RewardedAd) {
                networkAdapter?.log(TAG, "ad $instanceId was finished")
                listener.onAdClosed()
            }

            override fun onAdDisplayFailed(advertising: RewardedAd, error: AptError) {
                networkAdapter?.log(TAG, "ad $instanceId playing is failed", error)
                // The SDK's own error code and message are passed through unchanged.
                listener.onAdShowFailed(error.code, error.message)
            }
        }

        networkAdapter?.log(TAG, "ad $instanceId try to show content")

        val activity = activity
        if (activity == null) {
            val errorType = AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
                .also { networkAdapter?.log(TAG, "ad $instanceId Couldn't show rewarded video, cause activity is null") }
            listener.onAdShowFailed(
                errorType.ordinal,
                "Couldn't show rewarded video, cause activity is null"
            )
            return
        }

        // Shows through the field rather than the local snapshot, so a cleared field makes this a
        // no-op.
        rewardedAd?.show(activity)
    }
}
