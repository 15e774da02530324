package games.my.support

/**
 * Exception to represent an error.
 * @property[code] is the error code.
 * @property[message] is the error description.
 */
class MGException(val code: Int, message: String) : Exception(message)
