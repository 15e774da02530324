/*
 * Specializes ApiException so this failure can be caught separately, keeping its code.
 */
package games.my.mrgs.age.gate.internal.exceptions

internal class AgeRangeApiException(code: Int, message: String) : ApiException(code, message)
