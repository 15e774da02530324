/*
 * Reads the country code from a library billing config object by reflection.
 */
package games.my.mrgs.internal.store.google

internal class BillingConfig(obj: Any) {
    val countryCode: String = obj.javaClass.getMethod("getCountryCode").invoke(obj) as String
}
