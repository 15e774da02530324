/*
 * Thrown when the server's close frame carries status code 3005.
 */
package games.my.mrgs.support.internal.tinysocket

import java.net.SocketException

internal class SocketExpiredException(msg: String) : SocketException(msg)
