/*
 * Carries a numeric code and message; it does not extend ApiException.
 */
package games.my.mrgs.age.gate.internal.exceptions

internal class MRGSAgeGateException(val code: Int, message: String) : Exception(message)
