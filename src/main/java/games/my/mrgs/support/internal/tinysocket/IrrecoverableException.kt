/*
 * Thrown by the socket reader when a frame header is malformed.
 */
package games.my.mrgs.support.internal.tinysocket

import java.io.IOException

internal class IrrecoverableException(message: String) : IOException(message)
