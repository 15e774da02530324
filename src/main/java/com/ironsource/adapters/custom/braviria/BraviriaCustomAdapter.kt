/*
 * Connects the ironSource mediation SDK to the Braviria SDK through one MediationAdapter created
 * with this object. init reads appSettings, which BraviriaCustomInterstitial's constructor fills
 * in, checks the sdkKey and initializes the network SDK once under a lock. It reports success or a
 * coded failure to the listener. Consent, debug, CCPA and child-directed metadata are forwarded to
 * the same MediationAdapter. When that adapter fires its impression-listening activator, this
 * object registers with IronSource once and relays each impression's revenue and details to
 * trackRevenue.
 */
package com.ironsource.adapters.custom.braviria

import android.content.Context
import android.util.Log

import com.braviria.internal.mediation.MediationAdapter
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.LoadWhileShowSupportState
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener
import com.ironsource.mediationsdk.logger.IronLog
import com.ironsource.mediationsdk.metadata.MetaDataUtils
import com.ironsource.mediationsdk.model.NetworkSettings

import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONException
import org.json.JSONObject

private const val TAG = "BraviriaCustomAdapter"
private const val MEDIATION_NETWORK = "ironsource"
private const val CURRENCY = "USD"
private const val EVENT_REVENUE = "ironsource_view"

class BraviriaCustomAdapter : BaseAdapter(), ImpressionDataListener {

    /**
     * Stays null until an interstitial is constructed; init fails with code 1002 while it is null.
     */
    internal var appSettings: JSONObject? = null

    /**
     * The activator lambda lets the network SDK decide when ironSource impression data starts
     * flowing into onImpressionSuccess.
     */
    private val mediationAdapter = MediationAdapter.newAdapter().apply {
        setImpressionListeningActivator { onActivateImpressionListening() }
    }

    private val isImpressionListeningActive = AtomicBoolean()

    private fun onActivateImpressionListening() {
        // compareAndSet lets only the first activation through, so the listener is added at most
        // once even if the activator fires repeatedly or from several threads.
        if (isImpressionListeningActive.compareAndSet(false, true)) {
            IronSource.addImpressionDataListener(this)
        }
    }

    override fun getAdapterVersion(): String = "0.1.0"
    override fun getNetworkSDKVersion(): String = mediationAdapter.version

    override fun getLoadWhileShowSupportedState(networkSettings: NetworkSettings?): LoadWhileShowSupportState =
        LoadWhileShowSupportState.LOAD_WHILE_SHOW_BY_INSTANCE

    @Throws(JSONException::class)
    override fun init(adData: AdData, context: Context, initializationListener: NetworkInitializationListener?) {
        // Double-checked initialization: the outer check skips the lock once initialized, and the
        // inner check under the lock stops two threads from both calling initialize.
        if (mediationAdapter.isInitialized.not()) {
            synchronized(this@BraviriaCustomAdapter) {
                if (mediationAdapter.isInitialized.not()) {
                    appSettings?.let { applicationSettings ->
                        IronLog.INTERNAL.verbose("$TAG#init with appSettings: $applicationSettings")

                        // getString throws JSONException when the key is absent, which escapes
                        // init as declared by @Throws; an empty string is reported as code 1002
                        // instead.
                        val sdkKey = applicationSettings.getString("sdkKey")
                        if (sdkKey.isEmpty()) {
                            val errorMessage = "sdkKey is empty."
                            Log.e(TAG, errorMessage)
                            initializationListener?.onInitFailed(1002, errorMessage)
                            // This return leaves init itself, not only the let lambda, and the
                            // synchronized block releases the lock.
                            return
                        }

                        // Any exception from initialize becomes code 1000, so 1002 is kept for
                        // settings problems.
                        try {
                            mediationAdapter.initialize(context, sdkKey)
                            initializationListener?.onInitSuccess()
                        } catch (e: Exception) {
                            val errorMessage = "Couldn't initialize Braviria SDK $e"
                            Log.e(TAG, "Couldn't initialize Braviria SDK", e)
                            initializationListener?.onInitFailed(1000, errorMessage)
                        }
                    } ?: run {
                        val errorMessage = "applicationSettings is null."
                        Log.e(TAG, errorMessage)
                        initializationListener?.onInitFailed(1002, errorMessage)
                    }
                } else {
                    // Reached when another thread finished initialization while this one waited
                    // for the lock.
                    initializationListener?.onInitSuccess()
                }
            }
        } else {
            initializationListener?.onInitSuccess()
        }
    }

    override fun setConsent(consent: Boolean) {
        super.setConsent(consent)
        mediationAdapter.setConsent(consent)
    }

    override fun setAdapterDebug(enabled: Boolean) {
        super.setAdapterDebug(enabled)
        mediationAdapter.enableDebug(enabled)
    }

    override fun onImpressionSuccess(impressionData: ImpressionData?) {
        // Impressions that arrive before the network SDK is initialized, or that are null, are
        // dropped.
        if (mediationAdapter.isInitialized && impressionData != null) {
            mediationAdapter.trackRevenue(
                EVENT_REVENUE,
                impressionData.revenue!!,
                mapOf(
                    "currency" to CURRENCY,
                    "mediationNetwork" to MEDIATION_NETWORK,
                    "adNetwork" to impressionData.adNetwork,
                    "revenue" to impressionData.revenue,
                    "precision" to (impressionData.precision ?: ""),
                    "instanceId" to (impressionData.instanceId ?: ""),
                    "instanceName" to (impressionData.instanceName ?: ""),
                    "adUnit" to (impressionData.adUnit ?: ""),
                    "placement" to (impressionData.placement ?: ""),
                    "idAuction" to (impressionData.auctionId ?: ""),
                    "segmentName" to (impressionData.segmentName ?: ""),
                    "lifetimeRevenue" to (impressionData.lifetimeRevenue?.toString() ?: ""),
                    "ab" to (impressionData.ab ?: "")
                )
            )
        }
    }

    override fun setMetaData(key: String?, values: MutableList<String>?) {
        super.setMetaData(key, values)
        // Calls without a key or without values only reach the base class; only the first value is
        // used after that.
        if (key.isNullOrEmpty() || values.isNullOrEmpty()) return

        val metaDataValue = values[0]
        log(TAG, "meta data key = $key, value = $metaDataValue")

        // The first matching branch wins, so CCPA is checked before child-directed; any other key
        // is ignored.
        when {
            MetaDataUtils.isValidCCPAMetaData(key, metaDataValue) -> {
                mediationAdapter.setDoNotSell(MetaDataUtils.getMetaDataBooleanValue(metaDataValue))
            }
            MetaDataUtils.isValidMetaData(key, "is_child_directed", metaDataValue) -> {
                mediationAdapter.setAgeRestrictedUser(MetaDataUtils.getMetaDataBooleanValue(metaDataValue))
            }
        }
    }

    /**
     * The tag is joined to the message with a space, and the optional throwable goes to the
     * network adapter's logger.
     */
    internal fun log(tag: String, message: String, throwable: Throwable? = null) {
        mediationAdapter.log("$tag $message", throwable)
    }
}
