/*
 * Interstitial ad unit that bridges the mediation SDK's load and show calls to an MRGS advert and
 * turns the advert's delegates into listener callbacks. The constructor passes the network's
 * application settings to the shared adapter and reads this instance's id from the "mrgs" key of
 * the interstitial settings. loadAd takes the cached advert for that id, sets a load delegate, and
 * starts loading with extra settings that name the instance, a shared waterfall id and the ad
 * unit. showAd checks for content and sets the close callback before showing. The waterfall id
 * lives in a companion object, so all instances share it until releaseMemory runs on an instance
 * that holds an advert.
 */
package com.ironsource.adapters.custom.mrgs

import android.app.Activity
import android.util.Log
import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.model.NetworkSettings
import games.my.mrgs.advertising.MRGSAdvert
import games.my.mrgs.advertising.internal.MRGSAdvertImpl
import org.json.JSONException

class MRGSCustomInterstitial @Throws(JSONException::class)
constructor(networkSettings: NetworkSettings?) : BaseInterstitial<MRGSCustomAdapter>(networkSettings) {

    companion object {
        private val waterfallIdManager = WaterfallIdManager()
    }

    /**
     * Reassigned on each loadAd, possibly to null; isAdAvailable and showAd read it, and
     * releaseMemory detaches its delegates.
     */
    private var advertising: MRGSAdvertImpl? = null

    private val instanceId: String?

    init {
        // Gives the shared adapter the settings that its init parses for credentials.
        networkAdapter?.appSettings = networkSettings?.applicationSettings
        // getString throws JSONException when the key is missing, which the constructor declares;
        // a null interstitialSettings leaves instanceId null, and loadAd then fails at once.
        instanceId = this.networkSettings.interstitialSettings?.getString("mrgs")
        Log.d("MRGSCustomInterstitial", "$this Prepare adapter: instanceId - $instanceId")
    }

    override fun isAdAvailable(adData: AdData): Boolean {
        // False until a load has assigned an advert; after that it defers to the advert's own
        // content check.
        return advertising?.canShowContent() ?: false
    }

    override fun releaseMemory() {
        super.releaseMemory()
        Log.d("MRGSCustomInterstitial", "$this releaseMemory")
        // The waterfall id is cleared only when this instance holds an advert; both delegates are
        // detached before the campaign is released, so the advert drops its references to this
        // instance's listeners.
        advertising?.let {
            waterfallIdManager.reset()
            it.setLoadDelegate(null)
            it.setShowDelegate(null)

            it.releaseCampaign()
        }
    }

    override fun loadAd(adData: AdData, activity: Activity, listener: InterstitialAdListener) {
        Log.d("MRGSCustomInterstitial", "loadAd: $this, $listener")
        // Code 0 marks failures before any request is made; code 1 is kept for the advert's own
        // loading error.
        if (instanceId.isNullOrEmpty()) {
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, 0, "Couldn't load rewarded video, cause instance is null or empty.")
            return
        }

        // A factory failure returns null, and an advert of another type also becomes null through
        // the safe cast; advertising is overwritten either way, so a failed load leaves no earlier
        // advert behind.
        val impl = networkAdapter?.getInterstitialAdvert(instanceId!!) as? MRGSAdvertImpl
        advertising = impl
        impl ?: run {
            listener.run {
                val type = AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
                Log.d("MRGSCustomInterstitial", "${this@MRGSCustomInterstitial} onAdLoadFailed($this) - $instanceId")
                onAdLoadFailed(type, 0, "Couldn't load interstitial, cause advert is null.")
            }
            return
        }

        impl.setLoadDelegate(object : MRGSAdvert.LoadDelegate {
            override fun onAdvertisingLoaded() {
                Log.d("MRGSCustomInterstitial", "Loading success: instanceId - $instanceId")
                Log.d("MRGSCustomInterstitial", "${this@MRGSCustomInterstitial} onAdLoadSuccess($listener) - $instanceId")
                listener.onAdLoadSuccess()
            }

            override fun onAdvertisingLoadingError() {
                Log.d("MRGSCustomInterstitial", "Loading failed: instanceId - $instanceId")
                listener.run {
                    val type = AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
                    Log.d("MRGSCustomInterstitial", "${this@MRGSCustomInterstitial} onAdLoadFailed($this) - $instanceId")
                    onAdLoadFailed(type, 1, "Couldn't load interstitial.")
                }
            }
        })

        // Fills the settings map passed to the block and starts loading with it, so the load
        // delegate set above is already in place when results arrive.
        createAdsSettings(activity) {
            // Reuses the shared id, creating a new one on the first load after a reset.
            val waterfallId = waterfallIdManager.getOrCreate()
            it["isrcInstanceId"] = instanceId
            if (!waterfallId.isNullOrEmpty()) {
                it["isrcWaterfallId"] = waterfallId
            }

            // Added only when adUnitData holds a non-empty adUnit value; its toString form is
            // sent.
            val adUnit = adData.adUnitData["adUnit"]?.toString()
            if (!adUnit.isNullOrEmpty()) {
                it["isrcAdUnit"] = adUnit
            }

            Log.d("MRGSCustomInterstitial", "$this Start loading: instanceId - $instanceId, waterfallId - $waterfallId")
            impl.loadContentInternal(it)
        }
    }

    override fun showAd(adData: AdData, listener: InterstitialAdListener) {
        Log.d("MRGSCustomInterstitial", "showAd: $this, $listener")
        // Calling showAd without a successful loadAd reports a show failure, using the error
        // type's ordinal as the code.
        advertising ?: run {
            listener.run {
                val code = AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL.ordinal
                Log.d("MRGSCustomInterstitial", "${this@MRGSCustomInterstitial} onAdShowFailed($this) - $instanceId")
                onAdShowFailed(code, "Couldn't show interstitial, cause advert is null.")
            }
            return
        }

        advertising?.let {
            if (!it.canShowContent()) {
                listener.run {
                    val code = AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL.ordinal
                    Log.d("MRGSCustomInterstitial", "${this@MRGSCustomInterstitial} onAdShowFailed($this) - $instanceId")
                    onAdShowFailed(code, "Couldn't show interstitial, cause advert doesn't have content.")
                }
                return
            }

            // Set just before showing, so the close callback uses this call's listener; the
            // delegate's argument is ignored.
            it.setShowDelegate { _ ->
                Log.d("MRGSCustomInterstitial", "$this onAdClosed($listener) - $instanceId")
                listener.onAdClosed()
            }

            // onAdOpened is sent before showContent runs, not from an advert callback, so it fires
            // even if display later fails.
            Log.d("MRGSCustomInterstitial", "$this onAdOpened($listener) - $instanceId")
            listener.onAdOpened()

            Log.d("MRGSCustomInterstitial", "$this show content: instanceId - $instanceId")
            it.showContent()
        }
    }
}
