/*
 * Builds region request params where the built object keeps a reference to its builder and reads
 * the store country code from it on each call.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.billing.MRGSMyGamesBillingRequestRegionParams

internal class RegionParams internal constructor(
    private val builder: Builder
) : MRGSMyGamesBillingRequestRegionParams() {

    class Builder : MRGSMyGamesBillingRequestRegionParams.Builder() {

        var storeCountryCode: String? = null

        override fun setStoreCountryCode(storeCountryCode: String?): MRGSMyGamesBillingRequestRegionParams.Builder {
            this.storeCountryCode = storeCountryCode
            return this
        }

        override fun build(): MRGSMyGamesBillingRequestRegionParams {
            return RegionParams(this)
        }
    }

    override fun getStoreCountryCode(): String? {
        // The builder is shared rather than copied, so calling setStoreCountryCode after build
        // changes what this returns.
        return builder.storeCountryCode
    }
}
