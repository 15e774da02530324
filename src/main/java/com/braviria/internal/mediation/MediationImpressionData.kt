package com.braviria.internal.mediation

import com.braviria.InternalAPI

/**
 * One paid impression as a mediation network reports it.
 */
@InternalAPI
public interface MediationImpressionData {
    public val monetizationNetwork: String
    public val mediationNetwork: String
    public val revenue: Double
    public val currency: String
    public val precision: String?
    public val country: String?
    public val instanceId: String?
    public val adUnitName: String?
    public val adUnit: String?
    public val placement: String?
    public val auctionId: String?
    public val additionalData: Map<String, String>
}
