/*
 * Adapts an MRGS rewarded advert to the ironSource custom rewarded video interface. The
 * constructor hands the application settings to the network adapter and reads the instance id.
 * loadAd fetches the advert from the adapter, stores it, sets a load delegate and starts loading
 * once createAdsSettings delivers the settings map. showAd and isAdAvailable act only on the
 * advert stored by the last loadAd. releaseMemory detaches that advert's delegates and resets the
 * waterfall id, which all instances share through the companion object.
 */
package com.ironsource.adapters.custom.mrgs

import android.app.Activity
import android.util.Log

import com.ironsource.mediationsdk.adunit.adapter.BaseRewardedVideo
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.model.NetworkSettings

import games.my.mrgs.advertising.MRGSAdvert
import games.my.mrgs.advertising.internal.MRGSAdvertImpl

import org.json.JSONException

private const val TAG = "MRGSCustomRewardedVideo"

class MRGSCustomRewardedVideo @Throws(JSONException::class) constructor(networkSettings: NetworkSettings) : BaseRewardedVideo<MRGSCustomAdapter>(networkSettings) {

    private val instanceId: String?
    private var advertising: MRGSAdvertImpl? = null

    init {
        networkAdapter?.apply {
            appSettings = networkSettings.applicationSettings
        }

        // JSONObject.getString throws JSONException when the key is missing, which is why the
        // constructor declares it; a null settings object leaves instanceId null, and loadAd then
        // fails at once.
        instanceId = networkSettings.rewardedVideoSettings?.getString("mrgs")
        Log.d(TAG, "$this Prepare adapter: instanceId - $instanceId")
    }

    override fun isAdAvailable(adData: AdData): Boolean {
        return advertising?.canShowContent() == true
    }

    override fun releaseMemory() {
        super.releaseMemory()

        Log.d(TAG, "$this releaseMemory")
        // The shared waterfall id is reset only when an advert was stored, so the next load gets a
        // new waterfall id.
        advertising?.let {
            waterfallIdManager.reset()

            it.setLoadDelegate(null)
            it.setShowDelegate(null)
            it.releaseCampaign()
        }
    }

    override fun loadAd(adData: AdData, activity: Activity, listener: RewardedVideoAdListener) {
        Log.d(TAG, "loadAd: $this, $listener")

        // Error code 0 marks failures found before any load request; the load delegate reports
        // code 1.
        if (instanceId.isNullOrEmpty()) {
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, 0,
                "Couldn't load rewarded video, cause instance is null or empty."
            )
            return
        }

        val advert = networkAdapter?.getRewardedVideoAdvert() as? MRGSAdvertImpl
        // Stored even when null, so a failed lookup also makes isAdAvailable return false and
        // showAd fail.
        advertising = advert

        if (advert == null) {
            val type = AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
            Log.d(TAG, "$this onAdLoadFailed($listener) - $instanceId")
            listener.onAdLoadFailed(type, 0, "Couldn't load rewarded video, cause advert is null")
            return
        }

        // Set before loading starts so that the result of loadContentInternal reaches this
        // listener.
        advert.setLoadDelegate(object : MRGSAdvert.LoadDelegate {

            override fun onAdvertisingLoaded() {
                Log.d(TAG, "Loading success: instanceId - $instanceId")
                Log.d(TAG, "${this@MRGSCustomRewardedVideo} onAdLoadSuccess($listener) - $instanceId")
                listener.onAdLoadSuccess()
            }

            override fun onAdvertisingLoadingError() {
                Log.d(TAG, "Loading failed: instanceId - $instanceId")

                val type = AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
                Log.d(TAG, "${this@MRGSCustomRewardedVideo} onAdLoadFailed($listener) - $instanceId")
                listener.onAdLoadFailed(type, 1, "Couldn't load rewarded video")
            }

        })

        // The settings map arrives only after the tracking status lookup. The instance id is
        // always set, while the waterfall id and ad unit are added only when non-empty; an adUnit
        // value of "" is left out.
        createAdsSettings(activity) { adsSettings ->
            val waterfallId = waterfallIdManager.getOrCreate()

            adsSettings[KEY_INSTANCE_ID] = instanceId ?: ""
            if (!waterfallId.isNullOrEmpty()) {
                adsSettings[KEY_WATERFALL_ID] = waterfallId
            }

            adData.adUnitData["adUnit"]?.toString()
                ?.takeIf { it.isNotEmpty() }
                ?.let { adsSettings[KEY_AD_UNIT] = it }

            Log.d(TAG, "$this Start loading: instanceId - $instanceId, waterfallId - $waterfallId")
            advert.loadContentInternal(adsSettings)
        }
    }

    override fun showAd(adData: AdData, listener: RewardedVideoAdListener) {
        Log.d(TAG, "showAd: $this, $listener")

        val advert = advertising
        if (advert == null) {
            val type = AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
            Log.d(TAG, "$this onAdShowFailed($listener) - $instanceId")
            listener.onAdShowFailed(type.ordinal, "Couldn't show rewarded video, cause advert is null")
            return
        }
        if (advert.canShowContent().not()) {
            val type = AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
            Log.d(TAG, "$this onAdShowFailed($listener) - $instanceId")
            listener.onAdShowFailed(type.ordinal, "Couldn't show rewarded video, cause advert doesn't have content.")
            return
        }

        // One show callback reports both the reward and the close, in that order.
        advert.setShowDelegate(MRGSAdvert.ShowDelegate {
            Log.d(TAG, "$this onAdRewarded($listener) - $instanceId")
            listener.onAdRewarded()

            Log.d(TAG, "$this onAdClosed($listener) - $instanceId")
            listener.onAdClosed()
        })

        // Opened is reported here, before showContent is called, rather than from an MRGS
        // callback.
        Log.d(TAG, "$this onAdOpened($listener) - $instanceId")
        listener.onAdOpened()

        Log.d(TAG, "$this show content: instanceId - $instanceId")
        advert.showContent()
    }

    /**
     * One manager serves all instances, so every rewarded video load shares one waterfall id until
     * a release resets it.
     */
    private companion object {
        val waterfallIdManager = WaterfallIdManager()
    }
}
