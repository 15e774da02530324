/*
 * Builds WebSocket frames whose payload is UTF-8 bytes and whose length is that byte count.
 */
package games.my.support.internal

import org.json.JSONObject
import java.nio.charset.StandardCharsets

internal object WebSocketFrames {

    fun fromJson(payload: JSONObject): WebsocketFrame {
        val data = payload.toString().toByteArray(StandardCharsets.UTF_8)
        return WebsocketFrame(opcode = OpCode.TEXT, payload = data, length = data.size)
    }

    fun pingFrame(): WebsocketFrame {
        // Ping frames carry the fixed text "ping" as their payload.
        val data = "ping".toByteArray(StandardCharsets.UTF_8)
        return WebsocketFrame(opcode = OpCode.PING, payload = data, length = data.size)
    }
}
