package games.my.mrgs.internal.store

internal interface Store {

    val id: StoreId

    fun getName(): String?

    /**
     * Both fetch operations suspend until the store answers.
     */
    suspend fun fetchProducts(): Boolean

    suspend fun restorePurchases(): String?
}
