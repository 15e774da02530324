package games.my.support.provider

import games.my.support.MGException
import games.my.support.internal.Logger

/**
 * A credential provider whose answer may be null (no credential now); errors are logged.
 */
abstract class MGBaseProvider<T> : MGProvider<T?> {
    override fun onError(exception: MGException) {
        Logger.logError("Provider", exception) { "${javaClass.simpleName} failed" }
    }
}
