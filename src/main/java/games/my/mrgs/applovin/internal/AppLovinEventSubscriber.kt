/*
 * Reports MAX ad revenue to EventTracker from two routes. Listener and JSON callbacks arrive
 * through handleAdLoaded and handleAdRevenuePaid. Revenue messages arrive through the communicator
 * topic this class subscribes to at construction. The paidRevenueEnabled flag, set by
 * enablePaidRevenueListener, chooses the route for paid revenue: listener callbacks while it is
 * true, communicator messages while it is false. So only one route reports paid revenue at any
 * time. Each successful report also sets a flag on the AppLovinIntegrationStatus module of
 * IntegrationChecker.
 */
package games.my.mrgs.applovin.internal

import android.content.Context

import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber

import games.my.mrgs.MRGSLog
import games.my.mrgs.applovin.MRGSAppLovin
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.tracker.EventTracker
import app.brarotor.IntegrationChecker

public class AppLovinEventSubscriber(context: Context) : MRGSAppLovin(),
        AppLovinCommunicatorSubscriber {

    /**
     * Volatile, so a write from one thread is seen by callbacks running on another thread without
     * locking.
     */
    @Volatile
    private var paidRevenueEnabled: Boolean = false

    init {
        val c = AppLovinCommunicator.getInstance(context)
        // This topic string must match the one checked in onMessageReceived, which ignores
        // messages on any other topic.
        c.subscribe(this, "max_revenue_events")
    }

    companion object {

        @JvmStatic
        fun reportLoadedRevenue(adInfo: AdInfo) {
            try {
                val networkName = adInfo.networkName
                val value = adInfo.revenue
                val attrs = AppLovinUtils.toAdInfoMap(adInfo)
                // Loaded revenue goes through the internal tracking call under its own event name.
                // It carries the full ad-info map, which includes the waterfall JSON when there is
                // a waterfall.
                EventTracker.getInstance().trackAdRevenueInternal(
                        "mrgs_ad_loaded_revenue_event",
                        networkName,
                        "ApplovinMax",
                        "USD",
                        value,
                        attrs
                )
                // The flag is set only after tracking returns without throwing.
                IntegrationChecker.getModule(AppLovinIntegrationStatus::class.java).isLoadedAdReceived = true
            } catch (e: Throwable) {
                MRGSLog.error("MRGSAppLovin#onAdLoad failed, cause: ", e)
            }
        }

        @JvmStatic
        fun reportRevenuePaid(adInfo: AdInfo) {
            try {
                val networkName = adInfo.networkName
                val value = adInfo.revenue
                val attrs = AppLovinUtils.toRevenueMap(adInfo)
                EventTracker.getInstance().trackAdRevenue(
                        networkName,
                        "ApplovinMax",
                        "USD",
                        value,
                        attrs
                )
                IntegrationChecker.getModule(AppLovinIntegrationStatus::class.java).isImpressionReceived = true
            } catch (e: Throwable) {
                MRGSLog.error("MRGSAppLovin#onAdRevenuePaid failed, cause: ", e)
            }
        }
    }

    fun handleAdLoaded(adInfo: AdInfo) {
        MRGSLog.d("MRGSAppLovin#onAdLoaded: " + adInfo)
        // Reporting runs in the background, so tracking and the JSON building in toAdInfoMap do
        // not block the caller's thread.
        ThreadUtils.invokeInBackground { reportLoadedRevenue(adInfo) }
    }

    fun handleAdRevenuePaid(adInfo: AdInfo) {
        // Calls that arrive while the flag is false are dropped, because the communicator route
        // reports paid revenue in that state.
        if (paidRevenueEnabled) {
            MRGSLog.d("MRGSAppLovin#onAdRevenuePaid: " + adInfo)
            ThreadUtils.invokeInBackground { reportRevenuePaid(adInfo) }
        }
    }

    override fun enablePaidRevenueListener(enabled: Boolean) {
        MRGSLog.d("MRGSAppLovin#enablePaidRevenueListener: " + enabled)
        paidRevenueEnabled = enabled
    }

    override fun getCommunicatorId(): String {
        return "MRGSAppLovin"
    }

    // Communicator revenue events are only reported while the paid revenue listener is disabled.
    override fun onMessageReceived(message: AppLovinCommunicatorMessage?) {
        if (!paidRevenueEnabled) {
            MRGSLog.d("MRGSAppLovin#onMessageReceived: " + message)
            if (message != null
                    && "max_revenue_events" == message.topic
                    && message.messageData != null) {
                try {
                    val bundle = message.messageData
                    // A missing network name becomes an empty string, and a missing revenue key
                    // reads as 0.0, so such a message is still tracked.
                    val networkName = bundle.getString("network_name", "")
                    val value = bundle.getDouble("revenue")
                    val attrs = AppLovinUtils.toCommunicatorMap(bundle)
                    EventTracker.getInstance().trackAdRevenue(
                            networkName,
                            "ApplovinMax",
                            "USD",
                            value,
                            attrs
                    )
                    IntegrationChecker.getModule(AppLovinIntegrationStatus::class.java).isImpressionReceived = true
                } catch (e: Throwable) {
                    MRGSLog.error("MRGSAppLovin#onMessageReceived failed, cause: ", e)
                }
            } else {
                MRGSLog.d("MRGSAppLovin#onMessageReceived skipped, cause data is null.")
            }
        }
    }
}
