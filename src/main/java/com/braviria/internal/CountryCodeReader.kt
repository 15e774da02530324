/*
 * Reads getCountryCode by reflection when built. A missing method or a null result throws from the
 * constructor.
 */
package com.braviria.internal

internal class CountryCodeReader(obj: Any) {

    val countryCode = obj.javaClass.getMethod("getCountryCode").invoke(obj) as String
}
