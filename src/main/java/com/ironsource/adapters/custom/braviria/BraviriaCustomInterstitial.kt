/*
 * Loads and shows Braviria interstitials for ironSource. Construction copies the application
 * settings into the network adapter, which init needs, and reads the instance id from the
 * interstitial settings. loadAd stores the activity and builds an AdRequest carrying a waterfall
 * id from a manager that all instances share. It keeps the loaded ad, so loadAd must succeed
 * before showAd can show anything. showAd attaches a listener that turns Braviria callbacks into
 * ironSource ones and shows the ad on the stored activity. releaseMemory drops the ad and the
 * activity and resets the shared waterfall id.
 */
package com.ironsource.adapters.custom.braviria

import android.app.Activity

import com.braviria.ads.AdRequest
import com.braviria.ads.AptError
import com.braviria.ads.InterstitialAd
import com.braviria.ads.InterstitialAdLoadCallback
import com.braviria.ads.InterstitialAdShowListener
import com.braviria.internal.ads.AdSystem.IRON_SOURCE
import com.braviria.internal.utils.auctionId
import com.braviria.internal.utils.instanceName
import com.braviria.internal.utils.mediationNetwork
import com.ironsource.adapters.custom.braviria.internal.WaterfallIdManager
import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
import com.ironsource.mediationsdk.model.NetworkSettings

import org.json.JSONException

private const val TAG = "AptCustomInterstitial"

class BraviriaCustomInterstitial @Throws(JSONException::class) constructor(
    networkSettings: NetworkSettings
) : BaseInterstitial<BraviriaCustomAdapter>(networkSettings) {

    /**
     * A companion holds one manager for every instance of this class, so the getOrCreate and reset
     * calls made by one interstitial affect all of them.
     */
    private companion object {
        val waterfallIdManager = WaterfallIdManager()
    }

    private var activity: Activity? = null
    private var interstitialAd: InterstitialAd? = null

    /**
     * Init blocks and property initializers run in source order, so appSettings is set before
     * instanceId is read; nothing is set if getNetworkAdapter returns null.
     */
    init {
        getNetworkAdapter()?.appSettings = networkSettings.applicationSettings
    }

    private val instanceId: String? = getNetworkSettings().interstitialSettings?.getString("cpmValue")

    init {
        getNetworkAdapter()?.log(TAG, "Creating ad $instanceId")
    }

    /**
     * Stays false until onAdLoaded has stored an ad and that ad reports it can be shown.
     */
    override fun isAdAvailable(adData: AdData): Boolean = interstitialAd?.canShowAd() == true

    override fun loadAd(adData: AdData, activity: Activity, listener: InterstitialAdListener) {
        this.activity = activity
        // Failure code 0 marks a missing instance id, while code 1 below marks a load failure
        // reported by the network.
        if (instanceId.isNullOrEmpty()) {
            val error = "Couldn't load rewarded video, cause instanceId is null or empty."
            val type = ADAPTER_ERROR_TYPE_INTERNAL
            getNetworkAdapter()?.log(TAG, error)
            listener.onAdLoadFailed(type, 0, error)
            return
        }

        val adRequest = AdRequest {
            auctionId = waterfallIdManager.getOrCreate()
            // The qualified this reads the adapter's instanceId rather than a property of the
            // request inside the builder lambda.
            instanceName = this@BraviriaCustomInterstitial.instanceId
            mediationNetwork = IRON_SOURCE
        }
        getNetworkAdapter()?.log(TAG, "Loading ad $instanceId, waterfallId: ${adRequest.auctionId}")

        InterstitialAd.load(adRequest, object : InterstitialAdLoadCallback {
            override fun onAdLoadFailed(error: AptError) {
                val description = "Couldn't load rewarded video"
                val type = ADAPTER_ERROR_TYPE_INTERNAL
                getNetworkAdapter()?.log(TAG, "ad $instanceId loading is failed", error)
                listener.onAdLoadFailed(type, 1, description)
            }

            override fun onAdLoaded(advertising: InterstitialAd) {
                getNetworkAdapter()?.log(TAG, "ad $instanceId loading is success")
                // The ad is stored before success is reported, so isAdAvailable and showAd already
                // see it when ironSource reacts.
                interstitialAd = advertising
                listener.onAdLoadSuccess()
            }
        })
    }

    override fun showAd(adData: AdData, listener: InterstitialAdListener) {
        interstitialAd?.let {
            // Each show replaces the previous listener, so callbacks reach the listener passed to
            // the latest showAd.
            it.onAdShowListener = object : InterstitialAdShowListener {
                override fun onAdClicked(advertising: InterstitialAd) {
                    getNetworkAdapter()?.log(TAG, "ad $instanceId is clicked")
                    listener.onAdClicked()
                }

                override fun onAdDisplayed(advertising: InterstitialAd) {
                    // One display event is reported as both opened and show success, in that
                    // order.
                    listener.onAdOpened()
                    listener.onAdShowSuccess()
                }

                override fun onAdDisplayFailed(advertising: InterstitialAd, error: AptError) {
                    getNetworkAdapter()?.log(TAG, "ad $instanceId playing is failed", error)
                    listener.onAdShowFailed(error.code, error.message)
                }

                override fun onAdHidden(advertising: InterstitialAd) {
                    getNetworkAdapter()?.log(TAG, "ad $instanceId was finished")
                    listener.onAdClosed()
                }
            }

            getNetworkAdapter()?.log(TAG, "ad $instanceId try to show content")
            // Uses the activity from the latest loadAd; it is null after releaseMemory.
            activity?.let { currentActivity ->
                it.show(currentActivity)
            } ?: run {
                val description = "Couldn't show rewarded video, cause activity is null"
                val type = ADAPTER_ERROR_TYPE_INTERNAL
                getNetworkAdapter()?.log(TAG, "ad $instanceId $description")
                listener.onAdShowFailed(type.ordinal, description)
            }
        } ?: run {
            val description = "Couldn't show rewarded video, cause advert is null"
            val type = ADAPTER_ERROR_TYPE_INTERNAL
            getNetworkAdapter()?.log(TAG, description)
            listener.onAdShowFailed(type.ordinal, description)
        }
    }

    override fun releaseMemory() {
        super.releaseMemory()
        getNetworkAdapter()?.log(TAG, "Release $instanceId")
        activity = null
        interstitialAd?.release()
        interstitialAd = null
        // Because the manager is shared, this reset also applies to the waterfall id used by other
        // instances.
        waterfallIdManager.reset()
    }
}
