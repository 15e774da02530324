/*
 * Open base exception that pairs a numeric error code with a message.
 */
package games.my.mrgs.age.gate.internal.exceptions

internal open class ApiException(val code: Int, message: String) : Exception(message)
