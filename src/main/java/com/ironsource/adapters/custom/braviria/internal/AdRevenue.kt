/*
 * Adapts an ironSource impression record to the MediationImpressionData shape, copying every field
 * once at construction and fixing the mediation network and currency labels.
 */
package com.ironsource.adapters.custom.braviria.internal

import com.braviria.internal.mediation.MediationImpressionData
import com.ironsource.mediationsdk.impressionData.ImpressionData

private const val MEDIATION_NETWORK = "ironsource"
private const val CURRENCY = "USD"

internal class AdRevenue(impressionData: ImpressionData) : MediationImpressionData {
    override val monetizationNetwork: String = impressionData.adNetwork
    override val mediationNetwork = MEDIATION_NETWORK
    override val revenue = impressionData.revenue.toDouble()
    override val currency = CURRENCY
    override val precision = impressionData.precision
    override val country = impressionData.country
    override val instanceId = impressionData.instanceId
    override val adUnitName = impressionData.instanceName
    override val adUnit = impressionData.adUnit
    override val placement = impressionData.placement
    override val auctionId = impressionData.auctionId
    /**
     * Null optional fields become empty strings, so all three keys are always present with
     * non-null values.
     */
    override val additionalData = mapOf(
        "segment_name" to (impressionData.segmentName ?: ""),
        "lifetime_revenue" to (impressionData.lifetimeRevenue?.toString() ?: ""),
        "ab" to (impressionData.ab ?: ""),
    )
}
