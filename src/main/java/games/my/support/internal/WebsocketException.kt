/*
 * IOException subclass thrown for malformed or rejected websocket handshake responses.
 */
package games.my.support.internal

import java.io.IOException

@NoCoverage
internal class WebsocketException(message: String): IOException(message)
