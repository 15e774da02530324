package games.my.mrgs.internal.store

/**
 * The country a store reports for the signed-in account.
 */
internal data class CountryInfo(val storeId: StoreId, val countryCode: String)
