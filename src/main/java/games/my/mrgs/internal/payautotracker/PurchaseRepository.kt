package games.my.mrgs.internal.payautotracker

/**
 * Every operation suspends until the storage has answered.
 */
interface PurchaseRepository {

    suspend fun prepare()
    suspend fun removeUnsentReceipts(receipts: List<PurchaseItem>)
    suspend fun readValidatedReceiptIds(): List<String>
    suspend fun readUnsentReceipts(): List<PurchaseItem>
    suspend fun addValidatedReceiptIds(ids: Set<String>)
    suspend fun writeUnsentReceipts(receipts: List<PurchaseItem>)
}
