/*
 * Formats a ProductDetail price by appending the symbol for its currency code, but only when the
 * price parses as a number.
 */
package games.my.mrgs.billing.internal

import com.gaa.sdk.iap.ProductDetail
import games.my.mrgs.MRGSLog
import java.util.Currency

internal val ProductDetail.localizedPrice: String
    get() {
        val price: String = this.price
        // Only numeric prices get the currency symbol appended.
        if (price.toDoubleOrNull() == null) {
            return price
        }
        // An unknown currency code makes Currency.getInstance throw, so the raw price is returned
        // after logging.
        try {
            val locale = Currency.getInstance(priceCurrencyCode)
            return "${this.price} ${locale.symbol}"
        } catch (e: Exception) {
            MRGSLog.error("ProductDetail#getLocalizedPrice failed: ${e.message}", e)
            return this.price!!
        }
    }
