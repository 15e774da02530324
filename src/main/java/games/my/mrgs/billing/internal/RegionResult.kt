/*
 * Parses a region availability answer from JSON at construction. available, countryCode and
 * decisionSource are all required, and a missing or wrongly typed key throws JSONException. The
 * raw object is kept and shown by toString.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.billing.MRGSMyGamesBillingRequestRegionResult
import org.json.JSONException
import org.json.JSONObject

internal class RegionResult @Throws(JSONException::class) internal constructor(val json: JSONObject) :
    MRGSMyGamesBillingRequestRegionResult {

    private val available: Boolean = json.getBoolean("available")

    private val countryCode = json.getString("countryCode")

    private val decisionSource = json.getString("decisionSource")

    override fun isAvailable(): Boolean {
        return available
    }

    override fun getCountryCode(): String {
        return countryCode
    }

    override fun getAvailabilityDecision(): MRGSMyGamesBillingRequestRegionResult.AvailabilityDecision {
        // Only the exact strings "store" and "customStore" are matched. Any other value, including
        // an unknown source, falls through to GEO_IP.
        return when (decisionSource) {
            "store" -> MRGSMyGamesBillingRequestRegionResult.AvailabilityDecision.STORE
            "customStore" -> MRGSMyGamesBillingRequestRegionResult.AvailabilityDecision.CUSTOM_STORE
            else -> MRGSMyGamesBillingRequestRegionResult.AvailabilityDecision.GEO_IP
        }
    }

    override fun toString(): String {
        return "MRGSMyGamesBillingRequestRegionResult$json"
    }
}
