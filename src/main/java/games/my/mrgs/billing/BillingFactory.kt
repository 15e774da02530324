/*
 * Chooses the billing implementation for the configured platform. It switches on params.platform
 * and builds the matching store-specific MRGSBilling. Only GoogleBilling receives the context, and
 * only SamsungBilling receives the Samsung params. Any other platform value falls back to
 * DefaultBilling.
 */
package games.my.mrgs.billing

import android.content.Context
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.billing.internal.GoogleBilling

internal object BillingFactory {

    /**
     * Marks ClassNotFoundException as a checked exception for Java callers of this static method.
     */
    @JvmStatic
    @Throws(ClassNotFoundException::class)
    fun create(context: Context, params: MRGServiceParams, samsungParams: MRGSSamsungBillingParams?): MRGSBilling {
        return when (params.platform) {
            MRGSPlatform.SAMSUNG -> SamsungBilling.create(samsungParams)
            MRGSPlatform.ANDROID -> GoogleBilling(context)
            MRGSPlatform.ONESTORE -> OneStoreBilling.factory.create()
            MRGSPlatform.AMAZON -> AmazonBilling.create()
            MRGSPlatform.HUAWEI -> HuaweiBilling.newInstance()
            MRGSPlatform.FACEBOOK_CLOUD -> FacebookCloudBilling.createInstance()
            else -> DefaultBilling.create()
        }
    }
}
