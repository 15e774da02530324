package app.payments

import games.my.mrgs.MRGSMap
import games.my.mrgs.internal.bus.data.ValidatedPurchase

/**
 * Turns the server's answer to a purchase action into the validated purchase it confirms.
 */
interface PurchaseHandler {
    fun parse(loadData: String, originalParams: MRGSMap): ValidatedPurchase
}
