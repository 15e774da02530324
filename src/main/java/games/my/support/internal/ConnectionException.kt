/*
 * Connection-failure exception; an open SocketException subclass, so other exception types can
 * extend it.
 */
package games.my.support.internal

import java.net.SocketException

@NoCoverage
internal open class ConnectionException(msg: String): SocketException(msg)
