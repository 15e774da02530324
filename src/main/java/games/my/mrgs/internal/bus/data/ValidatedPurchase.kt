package games.my.mrgs.internal.bus.data

/**
 * A purchase the server confirmed: its store, order (transaction) id, purchase token and the
 * server's answer as JSON.
 */
data class ValidatedPurchase(
    val paymentSource: PaymentSource,
    val orderId: String,
    val purchaseToken: String,
    val json: String
)
