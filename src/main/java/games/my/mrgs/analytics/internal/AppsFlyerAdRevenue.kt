package games.my.mrgs.analytics.internal

import com.appsflyer.AFAdRevenueData
import com.appsflyer.AppsFlyerLib
import com.appsflyer.MediationNetwork
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers

internal object AppsFlyerAdRevenue {

    /**
     * returns [MediationNetwork] from [source]
     * @param source can include:
     * DirectMonetization, Yandex, Toponpte, ChartBoost, Fyber, Topon, Unity, IronSource,
     * ApplovinMax, Appodeal, GoogleAdMob, Tradplus, Admost, Custom (or any other string)
     *
     * @see MediationNetwork
     */
    private fun from(source: String): MediationNetwork {
        // Matching is exact and case-sensitive. Any unlisted or misspelled name, e.g.
        // "applovinmax", falls back to CUSTOM_MEDIATION.
        return when(source) {
            "DirectMonetization" -> MediationNetwork.DIRECT_MONETIZATION_NETWORK
            "Yandex" -> MediationNetwork.YANDEX
            "Toponpte" -> MediationNetwork.TOPON_PTE
            "ChartBoost" -> MediationNetwork.CHARTBOOST
            "Fyber" -> MediationNetwork.FYBER
            "Topon" -> MediationNetwork.TOPON
            "Unity" -> MediationNetwork.UNITY
            "IronSource" -> MediationNetwork.IRONSOURCE
            "ApplovinMax" -> MediationNetwork.APPLOVIN_MAX
            "Appodeal" -> MediationNetwork.APPODEAL
            "GoogleAdMob" -> MediationNetwork.GOOGLE_ADMOB
            "Tradplus" -> MediationNetwork.TRADPLUS
            "Admost" -> MediationNetwork.ADMOST
            else -> MediationNetwork.CUSTOM_MEDIATION
        }
    }

    /**
     * Ad revenue logging method
     * @param monetizationNetwork Source of ad revenue.
     * @param mediationNetwork Name of network source
     * @param currencyCode The currency used for the revenue
     * @param revenue a numeric value of ad revue
     * @param parameters additional ad parameters (ad unit, ad type etc.)
     */
    fun logAdRevenue(
        monetizationNetwork: String,
        mediationNetwork: String,
        currencyCode: String,
        revenue: Double,
        parameters: Map<String, Any>?
    ) {
        // All work runs inside the device id callback, so the event is sent only after the id is
        // delivered. The id itself may be null.
        MRGSDevice.getInstance().getOpenUDID {
            try {
                val eventData = AFAdRevenueData(
                    monetizationNetwork, // Source of ad revenue
                    from(mediationNetwork), // Mediation Network
                    currencyCode, // The currency used for the revenue
                    revenue // A numeric value of ad revenue.
                )
                // Works on a copy, so the keys added below never change the caller's map. A null
                // map starts empty.
                val params : MutableMap<String, Any> = parameters?.toMutableMap() ?: mutableMapOf()

                // sender - source: client, server (for s2s)
                params["sender"] = "client"

                // MRGS user id
                MRGSUsers.getInstance().currentUserId?.let {
                    // An empty user id is left out rather than sent as an empty value.
                    if (it.isNotEmpty()) {
                        params["mrgs_user_id"] = it
                    }
                }

                // MRGS device id
                if (it != null) {
                    params["mrgs_device_id"] = it
                }

                // moving parameters to the end in order: country, ad_unit, ad_type, placement
                params.remove("country")?.also { params["country"] = it }
                // Removing and re-adding moves a key to the end only because the map keeps
                // insertion order, as a LinkedHashMap does. Absent keys are skipped, not added.
                params.remove("ad_unit")?.also { params["ad_unit"] = it }
                params.remove("ad_type")?.also { params["ad_type"] = it }
                params.remove("placement")?.also { params["placement"] = it }

                MRGSLog.d("MRGSAnalytics#logAdRevenue")
                AppsFlyerLib.getInstance().logAdRevenue(eventData, params)
            } catch (error: Throwable) {
                // errors are only logged
                MRGSLog.error("MRGSAnalytics#logAdRevenue failed cause: $error")
            }
        }
    }
}
