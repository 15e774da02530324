/*
 * Thrown when the server closes the connection, unless the status is 3005.
 */
package games.my.mrgs.support.internal.tinysocket

import java.net.SocketException

internal class SocketClosedException(msg: String) : SocketException(msg)
