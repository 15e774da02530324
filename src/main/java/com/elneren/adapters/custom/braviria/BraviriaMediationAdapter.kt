/*
 * Connects the AppLovin MAX mediation SDK to the Braviria ad SDK for banner-sized, interstitial
 * and rewarded ads. MAX calls initialize first, which prepares the shared BraviriaCenter; each
 * load method refuses to run until BraviriaCenter reports ready. Interstitial and rewarded loads
 * keep the loaded ad in a field that the matching show method reads later, while a banner is
 * built, listened to and loaded in one call. Braviria callbacks become MAX listener calls, with
 * SDK errors converted by toMaxAdapterError. onDestroy raises a flag that late load callbacks
 * check, then releases the ads this instance still holds.
 */
package com.elneren.adapters.custom.braviria

import errors.toMaxAdapterError

import android.app.Activity

import com.applovin.impl.mediation.MaxRewardImpl
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxInterstitialAdapter
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.MediationAdapterBase
import com.applovin.sdk.AppLovinSdk
import com.braviria.ads.AdRequest
import com.braviria.ads.BraviriaAdSize
import com.braviria.ads.BraviriaBannerView
import com.braviria.ads.AptError
import com.braviria.ads.BannerAdListener
import com.braviria.ads.InterstitialAd
import com.braviria.ads.InterstitialAdLoadCallback
import com.braviria.ads.InterstitialAdShowListener
import com.braviria.ads.RewardedAd
import com.braviria.ads.RewardedAdLoadCallback
import com.braviria.ads.RewardedAdShowListener
import com.braviria.internal.ads.AdSystem
import com.braviria.internal.utils.auctionId
import com.braviria.internal.utils.bidExpirationMillis
import com.braviria.internal.utils.bidResponse
import com.braviria.internal.utils.instanceName
import com.braviria.internal.utils.mediationNetwork

/**
 * Each instance holds at most one banner view, one interstitial and one rewarded ad; a later
 * successful load of the same kind replaces the stored reference.
 */
class BraviriaMediationAdapter(sdk: AppLovinSdk) : MediationAdapterBase(sdk),
    MaxRewardedAdapter,
    MaxInterstitialAdapter,
    MaxAdViewAdapter {

    /**
     * Prefixed to every log line so messages from separate adapter instances can be told apart;
     * identity hashes may collide, so this serves only as a log tag and not as a key.
     */
    private val refId: Int = System.identityHashCode(this)

    /**
     * The ad fields are volatile because Braviria load callbacks write them and the show and
     * onDestroy calls read them, possibly on other threads.
     */
    @Volatile
    private var bannerView: BraviriaBannerView? = null

    @Volatile
    private var interstitialAd: InterstitialAd? = null

    @Volatile
    private var rewardedAd: RewardedAd? = null

    /**
     * These ids are set at the start of each load, before validation, and are read only inside log
     * messages.
     */
    private var interstitialInstanceId: String? = null
    private var rewardedInstanceId: String? = null
    private var bannerInstanceId: String? = null

    /**
     * Set once by onDestroy and never cleared; load callbacks check it so that results arriving
     * after teardown are released or dropped rather than stored or forwarded.
     */
    @Volatile
    private var isDestroyed: Boolean = false

    /**
     * Only the three MAX banner formats have a Braviria size; for example MREC maps to
     * MEDIUM_RECTANGLE, while any other format throws, which loadAdViewAd catches and reports as
     * INVALID_CONFIGURATION.
     */
    private fun MaxAdFormat.toAptAdSize(): BraviriaAdSize {
        return when (this) {
            MaxAdFormat.BANNER -> BraviriaAdSize.BANNER
            MaxAdFormat.MREC -> BraviriaAdSize.MEDIUM_RECTANGLE
            MaxAdFormat.LEADER -> BraviriaAdSize.LEADERBOARD
            else -> throw IllegalArgumentException("Invalid ad format: $this")
        }
    }

    override fun getAdapterVersion(): String { return "0.2.2" }

    /**
     * The SDK version comes from BraviriaCenter rather than from this adapter.
     */
    override fun getSdkVersion(): String { return BraviriaCenter.getVersion() }

    /**
     * Checks run in a fixed order: already-ready shortcut, then context, then initParams, then
     * app_id, and the first that fails ends the call with INITIALIZED_FAILURE and its message.
     */
    override fun initialize(
        initParams: MaxAdapterInitializationParameters?,
        activity: Activity?,
        completionCallback: MaxAdapter.OnCompletionListener?
    ) {
        val braviriaCenter = BraviriaCenter
        braviriaCenter.log(TAG, "[$refId] Initializing MediationAdapter")
        // Called before the ready check, so every adapter instance passes its parameters to
        // BraviriaCenter even when the SDK is already set up.
        braviriaCenter.applyInitParameters(initParams)

        // BraviriaCenter is shared, so once it is ready, later adapter instances report success
        // without reading app_id or needing a context.
        if (braviriaCenter.isReady()) {
            braviriaCenter.log(TAG, "[$refId] MediationAdapter is initialized")
            completionCallback?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null)
            return
        }

        // The activity's application context is preferred; the base class's applicationContext is
        // used only when no activity was passed.
        val context = activity?.applicationContext ?: applicationContext
        if (context == null) {
            val message = "[$refId] Couldn't initialize adapter, cause: context is null."
            braviriaCenter.log(TAG, message)
            completionCallback?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, message)
            return
        }
        braviriaCenter.log(TAG, "[$refId] initParams: ${initParams?.toString()}")

        if (initParams == null) {
            val message = "[$refId] Couldn't initialize adapter, cause: MaxAdapterInitializationParameters is null."
            braviriaCenter.log(TAG, message)
            completionCallback?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, message)
            return
        }

        val appId = initParams.getServerParameters()?.getString("app_id")
        if (appId == null || appId.isEmpty()) {
            val message = "[$refId] Couldn't initialize adapter, cause: app_id is null or empty."
            completionCallback?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, message)
            braviriaCenter.log(TAG, message)
            return
        }

        // initialize is treated as synchronous: readiness is read straight after it returns, and
        // if it returned without becoming ready, MAX gets NOT_INITIALIZED instead of a failure.
        try {
            braviriaCenter.log(TAG, "[$refId] Start Apptimis SDK initializing")
            braviriaCenter.initialize(context, appId)
            val status = if (braviriaCenter.isReady()) {
                MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS
            } else MaxAdapter.InitializationStatus.NOT_INITIALIZED
            val message = if (braviriaCenter.isReady()) "initialized" else "not initialized"
            completionCallback?.onCompletion(status, message)
        } catch (error: Throwable) {
            // Catching Throwable means even Errors thrown during SDK setup turn into an
            // INITIALIZED_FAILURE callback instead of propagating into MAX.
            val message = "[$refId] Couldn't initialize Braviria SDK, cause: ${error.message}"
            BraviriaCenter.log(TAG, message, error)
            completionCallback?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, message)
        }
    }

    /* BannerView functions */

    override fun loadAdViewAd(
        parameters: MaxAdapterResponseParameters?,
        adFormat: MaxAdFormat?,
        activity: Activity?,
        listener: MaxAdViewAdapterListener?
    ) {
        val braviriaCenter = BraviriaCenter

        // Validation order for banners is readiness, parameters, format, activity, then placement
        // id; each failure reports one MAX error and returns before any view is created.
        if (!braviriaCenter.isReady()) {
            braviriaCenter.log(TAG, "[$refId] Couldn't load BannerView, cause: Braviria SDK is not initialized yet.")
            listener?.onAdViewAdLoadFailed(MaxAdapterError.NOT_INITIALIZED)
            return
        }

        if (parameters == null) {
            braviriaCenter.log(TAG, "[$refId] Couldn't load BannerView, cause: MaxAdapterResponseParameters is null.")
            listener?.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }

        if (adFormat == null) {
            braviriaCenter.log(TAG, "[$refId] Couldn't load BannerView, cause: MaxAdFormat is null.")
            listener?.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }

        if (activity == null) {
            braviriaCenter.log(TAG, "[$refId] Couldn't load BannerView $interstitialInstanceId, cause: Activity is null.")
            listener?.onAdViewAdLoadFailed(MaxAdapterError.MISSING_ACTIVITY)
            return
        }

        val instanceId = parameters.getThirdPartyAdPlacementId()
        // Stored before the emptiness check, so later log lines show the last requested id even
        // when that id was rejected.
        bannerInstanceId = instanceId
        if (instanceId == null || instanceId.isEmpty()) {
            braviriaCenter.log(TAG, "[$refId] Couldn't load BannerView, cause: instanceId is null or empty.")
            listener?.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }

        // A non-banner format such as INTERSTITIAL makes toAptAdSize throw; this catch turns it
        // into a load failure instead of a crash.
        val adSize: BraviriaAdSize = try {
            adFormat.toAptAdSize()
        } catch (e: Exception) {
            braviriaCenter.log(TAG, "[$refId] Couldn't load BannerView, cause: $e")
            listener?.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }

        braviriaCenter.log(TAG, "[$refId] Loading BannerView $instanceId")
        // The field is assigned only after apply returns, that is after load has already been
        // started; the listener relies on its adView argument, not on this field.
        bannerView = BraviriaBannerView(
            context = activity,
            adUnitId = parameters.getAdUnitId() ?: "",
            adSize = adSize
        ).apply {
            setAdListener(object : BannerAdListener {
                // Tracked per listener object so a display failure that follows a successful
                // display also tells MAX the ad was hidden.
                private var wasDisplayed = false

                override fun onAdLoaded(adView: BraviriaBannerView) {
                    braviriaCenter.log(TAG, "[$refId] BannerView $instanceId loading is success, isDestroyed: $isDestroyed")
                    listener?.onAdViewAdLoaded(adView)
                }

                override fun onAdLoadFailed(adView: BraviriaBannerView, error: AptError) {
                    braviriaCenter.log(TAG, "[$refId] BannerView $instanceId loading is failed", error)
                    // Once onDestroy has run, load failures are only logged and not forwarded to
                    // MAX.
                    if (isDestroyed == false)
                    listener?.onAdViewAdLoadFailed(error.toMaxAdapterError())
                }

                override fun onAdDisplayed(adView: BraviriaBannerView) {
                    braviriaCenter.log(TAG, "[$refId] BannerView $bannerInstanceId was displayed")
                    wasDisplayed = true
                    listener?.onAdViewAdDisplayed()
                }

                override fun onAdDisplayFailed(adView: BraviriaBannerView, error: AptError) {
                    braviriaCenter.log(TAG, "[$refId] BannerView $bannerInstanceId displaying is failed", error)
                    listener?.onAdViewAdDisplayFailed(error.toMaxAdapterError())
                    // Display failed before any display: only the failure is reported. Display
                    // failed after onAdDisplayed: the failure is followed by onAdViewAdHidden.
                    if (wasDisplayed) listener?.onAdViewAdHidden()
                }

                // No MAX callback corresponds to leaving the application, so this event is only
                // logged.
                override fun onAdLeftApplication(adView: BraviriaBannerView) {
                    braviriaCenter.log(TAG, "[$refId] BannerView $bannerInstanceId application left")
                }

                override fun onAdClicked(adView: BraviriaBannerView) {
                    braviriaCenter.log(TAG, "[$refId] BannerView $bannerInstanceId was clicked")
                    listener?.onAdViewAdClicked()
                }

                override fun onAdHidden(adView: BraviriaBannerView) {
                    braviriaCenter.log(TAG, "[$refId] BannerView $bannerInstanceId was closed")
                    listener?.onAdViewAdHidden()
                }
            })

            // These keys carry the same values that the interstitial and rewarded paths pass
            // through the AdRequest setters. A bid response MAX did not give is left out.
            val postBid = mapOf(
                "instanceName" to instanceId,
                "mediationNetwork" to AdSystem.APPLOVIN,
                "bidResponse" to parameters.getBidResponse(),
                "bidExpirationMillis" to parameters.getBidExpirationMillis()
            )
            // The filter drops every null value, for example a missing bid response leaves three
            // keys, and that is what the unchecked cast to Map<String, Any> relies on.
            @Suppress("UNCHECKED_CAST")
            load(postBid.filterValues { it != null } as Map<String, Any>)
        }
    }

    /* InterstitialAd functions */

    override fun loadInterstitialAd(
        parameters: MaxAdapterResponseParameters?,
        activity: Activity?,
        listener: MaxInterstitialAdapterListener?
    ) {
        val braviriaCenter = BraviriaCenter
        // Interstitial loads validate readiness, parameters and placement id in that order; unlike
        // banners, no activity is needed to load.
        if (braviriaCenter.isReady() == false) {
            braviriaCenter.log(TAG, "[$refId] Couldn't load InterstitialAd, cause: Braviria SDK is not initialized yet.")
            listener?.onInterstitialAdLoadFailed(MaxAdapterError.NOT_INITIALIZED)
            return
        }

        if (parameters == null) {
            braviriaCenter.log(TAG, "[$refId] Couldn't load InterstitialAd, cause: MaxAdapterResponseParameters is null.")
            listener?.onInterstitialAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }

        val instanceId = parameters.getThirdPartyAdPlacementId()
        // Stored before the emptiness check so that later show and failure logs name the last
        // requested placement.
        interstitialInstanceId = instanceId
        if (instanceId == null || instanceId.isEmpty()) {
            braviriaCenter.log(TAG, "[$refId] Couldn't load InterstitialAd, cause: instanceId is null or empty.")
            listener?.onInterstitialAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }

        // The request carries the placement id, MAX's ad unit id and any bid data, and tags the
        // request as coming through AppLovin; its auctionId is read only for logging.
        val adRequest = AdRequest {
            instanceName = instanceId
            adUnitId = parameters.getAdUnitId()
            mediationNetwork = AdSystem.APPLOVIN
            bidResponse = parameters.getBidResponse()
            bidExpirationMillis = parameters.getBidExpirationMillis()
        }

        braviriaCenter.log(TAG, "[$refId] Loading InterstitialAd $instanceId, waterfallId: ${adRequest.auctionId}")
        InterstitialAd.load(adRequest, object : InterstitialAdLoadCallback {
            override fun onAdLoaded(advertising: InterstitialAd) {
                // An ad that finishes loading after onDestroy is released at once and never stored
                // or reported, so nothing outlives the adapter.
                if (isDestroyed) {
                    braviriaCenter.log(TAG, "[$refId] InterstitialAd $instanceId was loaded and destroyed.")
                    advertising.release()
                    return
                }
                braviriaCenter.log(TAG, "[$refId] InterstitialAd $instanceId loading is success, isDestroyed: $isDestroyed")
                // The field is set before MAX is told, so a show call made from the loaded
                // callback finds the ad.
                interstitialAd = advertising
                listener?.onInterstitialAdLoaded()
            }

            override fun onAdLoadFailed(error: AptError) {
                braviriaCenter.log(TAG, "[$refId] InterstitialAd $instanceId loading is failed", error)
                if (isDestroyed == false)
                listener?.onInterstitialAdLoadFailed(error.toMaxAdapterError())
            }
        })
    }

    override fun showInterstitialAd(
        parameters: MaxAdapterResponseParameters?,
        activity: Activity?,
        listener: MaxInterstitialAdapterListener?
    ) {
        // Show outcomes: no stored ad gives NOT_INITIALIZED, an ad that cannot show gives NO_FILL,
        // a missing activity gives MISSING_ACTIVITY, otherwise the ad is shown. also is inline, so
        // each return inside it leaves showInterstitialAd.
        interstitialAd?.also { advertising ->
            if (advertising.canShowAd() == false) {
                BraviriaCenter.log(TAG, "[$refId] Couldn't show InterstitialAd $interstitialInstanceId, cause: there is not content.")
                listener?.onInterstitialAdDisplayFailed(MaxAdapterError.NO_FILL)
                return
            }

            if (activity != null) {
                // A fresh listener is attached before show so that every event show raises reaches
                // this call's MAX listener, and wasDisplayed starts false for each attempt.
                advertising.onAdShowListener = object : InterstitialAdShowListener {
                    private var wasDisplayed = false

                    override fun onAdDisplayFailed(advertising: InterstitialAd, error: AptError) {
                        BraviriaCenter.log(TAG, "[$refId] InterstitialAd $interstitialInstanceId displaying is failed", error)
                        listener?.onInterstitialAdDisplayFailed(error.toMaxAdapterError())
                        if (wasDisplayed) listener?.onInterstitialAdHidden()
                    }

                    override fun onAdDisplayed(advertising: InterstitialAd) {
                        BraviriaCenter.log(TAG, "[$refId] InterstitialAd $interstitialInstanceId was displayed")
                        wasDisplayed = true
                        listener?.onInterstitialAdDisplayed()
                    }

                    override fun onAdClicked(advertising: InterstitialAd) {
                        BraviriaCenter.log(TAG, "[$refId] InterstitialAd $interstitialInstanceId was clicked")
                        listener?.onInterstitialAdClicked()
                    }

                    override fun onAdHidden(advertising: InterstitialAd) {
                        BraviriaCenter.log(TAG, "[$refId] InterstitialAd $interstitialInstanceId was closed")
                        listener?.onInterstitialAdHidden()
                    }
                }

                BraviriaCenter
                    .log(TAG, "[$refId] InterstitialAd $interstitialAd try to show content")
                advertising.show(activity)
            } else {
                BraviriaCenter.log(
                    TAG,
                    "[$refId] Couldn't show InterstitialAd $interstitialInstanceId, cause: Activity is null."
                )
                listener?.onInterstitialAdDisplayFailed(MaxAdapterError.MISSING_ACTIVITY)
            }
            // Leaves the whole method, so the failure below runs only when no interstitial is
            // stored.
            return
        }

        BraviriaCenter.log(TAG, "[$refId] Couldn't show InterstitialAd $interstitialInstanceId, cause: ad is null.")
        // Reached when no ad was loaded or onDestroy already cleared it.
        listener?.onInterstitialAdDisplayFailed(MaxAdapterError.NOT_INITIALIZED)
    }

    /* RewardedAd functions */

    override fun loadRewardedAd(
        parameters: MaxAdapterResponseParameters?,
        activity: Activity?,
        listener: MaxRewardedAdapterListener?
    ) {
        val braviriaCenter = BraviriaCenter
        // Rewarded loads follow the same validation order as interstitial loads.
        if (braviriaCenter.isReady() == false) {
            braviriaCenter.log(TAG, "[$refId] Couldn't load RewardedAd, cause: Braviria SDK is not initialized yet.")
            listener?.onRewardedAdLoadFailed(MaxAdapterError.NOT_INITIALIZED)
            return
        }

        if (parameters == null) {
            braviriaCenter.log(TAG, "[$refId] Couldn't load RewardedAd, cause: MaxAdapterResponseParameters is null.")
            listener?.onRewardedAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }

        val instanceId = parameters.getThirdPartyAdPlacementId()
        // Set before validation, as with interstitials, so logs name the last requested placement.
        rewardedInstanceId = instanceId
        if (instanceId == null || instanceId.isEmpty()) {
            braviriaCenter.log(TAG, "[$refId] Couldn't load RewardedAd, cause: instanceId is null or empty.")
            listener?.onRewardedAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }

        // Built with the same fields as the interstitial request.
        val adRequest = AdRequest {
            instanceName = instanceId
            adUnitId = parameters.getAdUnitId()
            mediationNetwork = AdSystem.APPLOVIN
            bidResponse = parameters.getBidResponse()
            bidExpirationMillis = parameters.getBidExpirationMillis()
        }

        braviriaCenter.log(TAG, "[$refId] Loading RewardedAd $instanceId, waterfallId: ${adRequest.auctionId}")
        RewardedAd.load(adRequest, object : RewardedAdLoadCallback {
            override fun onAdLoaded(advertising: RewardedAd) {
                // As with interstitials, a rewarded ad arriving after onDestroy is released and
                // not reported.
                if (isDestroyed) {
                    braviriaCenter.log(TAG, "[$refId] RewardedAd $instanceId was loaded and destroyed.")
                    advertising.release()
                    return
                }

                braviriaCenter.log(TAG, "[$refId] RewardedAd $instanceId loading is success.")
                // Stored before notifying MAX so that an immediate show call finds it.
                rewardedAd = advertising
                listener?.onRewardedAdLoaded()
            }

            override fun onAdLoadFailed(error: AptError) {
                braviriaCenter.log(TAG, "[$refId] RewardedAd $instanceId loading is failed", error)
                if (isDestroyed == false)
                listener?.onRewardedAdLoadFailed(error.toMaxAdapterError())
            }
        })
    }

    override fun showRewardedAd(
        parameters: MaxAdapterResponseParameters?,
        activity: Activity?,
        listener: MaxRewardedAdapterListener?
    ) {
        // Same outcome order as showInterstitialAd, with canShowAd checked before the activity;
        // the return below leaves the method from inside the inline also block.
        rewardedAd?.also { advertising ->
            if (advertising.canShowAd()) {
                if (activity != null) {
                    advertising.onAdShowListener = object : RewardedAdShowListener {
                        // Reset for each show attempt because a new listener object is built every
                        // time.
                        private var wasDisplayed = false

                        override fun onAdDisplayFailed(advertising: RewardedAd, error: AptError) {
                            BraviriaCenter.log(TAG, "[$refId] RewardedAd $rewardedInstanceId displaying is failed", error)
                            listener?.onRewardedAdDisplayFailed(error.toMaxAdapterError())
                            if (wasDisplayed) listener?.onRewardedAdHidden()
                        }

                        override fun onAdDisplayed(advertising: RewardedAd) {
                            BraviriaCenter.log(TAG, "[$refId] RewardedAd $rewardedInstanceId was displayed")
                            wasDisplayed = true
                            listener?.onRewardedAdDisplayed()
                        }

                        override fun onAdClicked(advertising: RewardedAd) {
                            BraviriaCenter.log(TAG, "[$refId] RewardedAd $rewardedInstanceId was clicked")
                            listener?.onRewardedAdClicked()
                        }

                        override fun onAdHidden(advertising: RewardedAd) {
                            BraviriaCenter.log(TAG, "[$refId] RewardedAd $rewardedInstanceId was closed")
                            listener?.onRewardedAdHidden()
                        }

                        override fun onRewarded(advertising: RewardedAd) {
                            BraviriaCenter.log(TAG, "[$refId] RewardedAd $rewardedInstanceId was rewarded")
                            // Uses the reward from the base class when one is set, otherwise MAX's
                            // default reward.
                            listener?.onUserRewarded(reward ?: MaxRewardImpl.createDefault())
                        }
                    }

                    BraviriaCenter
                        .log(TAG, "[$refId] RewardedAd $rewardedInstanceId try to show content")
                    advertising.show(activity)
                } else {
                    BraviriaCenter.log(
                        TAG,
                        "[$refId] Couldn't show RewardedAd $rewardedInstanceId, cause: Activity is null."
                    )
                    listener?.onRewardedAdDisplayFailed(MaxAdapterError.MISSING_ACTIVITY)
                }
            } else {
                BraviriaCenter
                    .log(TAG, "[$refId] Couldn't show RewardedAd $rewardedInstanceId, cause: there is not content.")
                listener?.onRewardedAdDisplayFailed(MaxAdapterError.NO_FILL)
            }
            // Only a missing rewarded ad gets past this point.
            return
        }

        BraviriaCenter.log(TAG, "[$refId] Couldn't show RewardedAd $rewardedInstanceId, cause: ad is null.")
        listener?.onRewardedAdDisplayFailed(MaxAdapterError.NOT_INITIALIZED)
    }

    /* Common functions */

    override fun onDestroy() {
        // Raised first so that load callbacks arriving during or after teardown release their ads
        // instead of storing them into fields that are being cleared.
        isDestroyed = true
        val adapter = BraviriaCenter
        adapter.log(TAG, "[$refId] onDestroy called")

        rewardedInstanceId = null
        interstitialInstanceId = null

        rewardedAd?.also {
            adapter.log(TAG, "[$refId] Destroy RewardedAd: isReady - ${it.canShowAd()}")
            // Show listeners are detached before release so that later show events cannot reach
            // MAX listeners of a destroyed adapter.
            it.onAdShowListener = null
            it.release()
        }
        rewardedAd = null

        interstitialAd?.also {
            adapter.log(TAG, "[$refId] Destroy InterstitialAd: isReady - ${it.canShowAd()}")
            it.onAdShowListener = null
            it.release()
        }
        interstitialAd = null

        // The banner view is destroyed, not released, and the field is then cleared.
        bannerView?.also {
            adapter.log(TAG, "[$refId] Destroy BannerView.")
            it.destroy()
        }
        bannerView = null
    }

    /**
     * Asks MAX to call initialize on the main thread.
     */
    override fun shouldInitializeOnUiThread(): Boolean = true

    companion object {
        /**
         * Tag passed to every BraviriaCenter.log call in this adapter.
         */
        private const val TAG = "BraviriaMaxAdapter"
    }
}
