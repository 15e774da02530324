/*
 * Connects a mediation adapter to AppLovin MAX by initializing the adapter, passing on privacy
 * settings and forwarding MAX revenue events to it. Forwarding needs two things: the communicator,
 * which `initialize` fetches, and the listening flag, which the adapter's activator callback sets.
 * Whichever of the two arrives second triggers the subscription. An atomic flag keeps the
 * subscription to one.
 */
package com.elneren.adapters.custom.braviria

import android.content.Context
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.braviria.internal.mediation.MediationAdapter
import com.braviria.internal.InitException
import java.util.concurrent.atomic.AtomicBoolean

object BraviriaCenter : AppLovinCommunicatorSubscriber {

    @Volatile private var communicator: AppLovinCommunicator? = null
    private val subscribed = AtomicBoolean(false)
    @Volatile private var initStarted = false
    @Volatile private var listeningEnabled = false

    /**
     * The adapter may fire this activator before `initialize`; in that case only the flag is set,
     * and `initialize` subscribes later.
     */
    private val adapter: MediationAdapter = MediationAdapter.newAdapter().apply {
        setImpressionListeningActivator { BraviriaCenter.activateImpressionListening() }
    }

    private val sdkVersion: String = adapter.version

    fun getVersion(): String = sdkVersion

    /**
     * `initStarted` is set before the adapter initializes and stays set if that throws, so the
     * adapter's own flag is also checked.
     */
    fun isReady(): Boolean = initStarted && adapter.isInitialized

    fun log(tag: String, msg: String, t: Throwable? = null) {
        adapter.log("$tag $msg", t)
    }

    override fun getCommunicatorId(): String = "braviria"

    fun applyInitParameters(params: MaxAdapterInitializationParameters?) {
        params ?: return

        // Each setting is forwarded only when MAX supplies a non-null value, so unknown values
        // leave earlier adapter settings unchanged.
        params.hasUserConsent()?.let { adapter.setConsent(it) }
        params.consentString?.let { adapter.setConsentString(it) }
        params.isDoNotSell?.let { adapter.setDoNotSell(it) }
        // Any failure while reading or applying the age restriction is ignored
        runCatching { params.isAgeRestrictedUser?.let { adapter.setAgeRestrictedUser(it) } }
    }

    // Forwards MAX revenue events to the Braviria adapter
    override fun onMessageReceived(msg: AppLovinCommunicatorMessage?) {
        // Events that arrive before the adapter is initialized are dropped, not queued.
        if (!adapter.isInitialized || msg == null) return
        if (msg.topic != "max_revenue_events" || msg.messageData == null) return

        val d = msg.messageData
        // A missing revenue key reads as 0.0, and the string fields below fall back to empty
        // strings.
        val revenue = d.getDouble("revenue")

        // The currency is fixed as USD, and the same revenue goes both as the amount and as
        // `revenueSum`.
        adapter.trackRevenue(
            "applovin_view",
            revenue,
            mapOf(
                "currency" to "USD",
                "mediationNetwork" to "applovin",

                "id" to d.getString("id", ""),
                "idCreative" to d.getString("creative_id", ""),
                "idMaxAdUnit" to d.getString("max_ad_unit_id", ""),
                "thirdPartyPlacement" to d.getString("third_party_ad_placement_id", ""),
                "networkName" to d.getString("network_name", ""),
                "networkPlacement" to d.getString("network_placement", ""),
                "adFormat" to d.getString("ad_format", ""),

                "revenueSum" to d.getDouble("revenue"),
                "revenueEvent" to d.getString("revenue_event", ""),
                "revenuePrecision" to d.getString("precision", ""),
                "revenueCountryCode" to d.getString("country_code", ""),

                "customSdkNetworkName" to d.getString("custom_sdk_network_name", ""),
                "videoView" to d.getString("video_view", ""),
                "userSegment" to d.getString("user_segment", "")
            )
        )
    }

    @Throws(InitException::class)
    fun initialize(context: Context, appKey: String) {
        initStarted = true
        // This fast path skips the lock once both the communicator and the adapter are ready.
        if (adapter.isInitialized && communicator != null) return
        // The lock keeps concurrent calls from fetching the communicator or initializing the
        // adapter twice.
        synchronized(this) {
            if (communicator == null) {
                communicator = AppLovinCommunicator.getInstance(context)
                // This covers an activation that came before the communicator existed.
                if (listeningEnabled) subscribeToRevenueEvents()
            }
            if (!adapter.isInitialized) adapter.initialize(context, appKey)
        }
    }

    private fun activateImpressionListening() {
        subscribeToRevenueEvents()
    }

    private fun subscribeToRevenueEvents() {
        // The flag is recorded first, so a later `initialize` can subscribe if the communicator is
        // still null.
        listeningEnabled = true
        communicator?.let {
            // `compareAndSet` ensures the subscription happens once, even when both `initialize`
            // and the activator reach this point.
            if (subscribed.compareAndSet(false, true)) {
                it.subscribe(this, "max_revenue_events")
            }
        }
    }
}
