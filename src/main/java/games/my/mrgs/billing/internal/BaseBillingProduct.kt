/*
 * Supplies empty-string defaults for every original-price and introductory-offer getter, so
 * subclasses only implement the core product fields, and makes two products of the same runtime
 * class equal exactly when their skus match.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.billing.MRGSBillingProduct

abstract class BaseBillingProduct : MRGSBillingProduct {

    override fun getOriginalPrice() = ""
    override fun getOriginalPriceMicros() = ""

    override fun getIntroductoryPriceMicros() = ""
    override fun getIntroductoryPriceCycles() = ""
    override fun getIntroductoryPeriod() = ""
    override fun getIntroductoryPrice() = ""

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Products of different concrete classes are unequal even with the same sku, which keeps
        // equals symmetric and consistent with the sku-only hashCode.
        if (javaClass != other?.javaClass) return false
        val product = other as MRGSBillingProduct
        return sku == product.sku
    }

    override fun hashCode(): Int {
        return sku.hashCode()
    }
}
