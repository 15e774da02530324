package games.my.mrgs.internal.payautotracker

import games.my.mrgs.internal.bus.data.PaymentSource

interface PayAutoTracker {

    fun start()

    fun stop()

    /**
     * Pairs each receipt with the serialized details of its products, in receipt order.
     */
    suspend fun fetchPurchases(receipts: List<PurchaseItem>): List<Pair<PurchaseItem, List<JsonConvertible>>>

    fun setListener(listener: Listener)

    val paymentSource: PaymentSource

    /**
     * Callback set through setListener; it receives the store's owned purchases.
     */
    fun interface Listener {

        fun onPurchases(purchases: List<PurchaseItem>)
    }
}
