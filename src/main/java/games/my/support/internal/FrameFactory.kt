/*
 * Builds outgoing frames from UTF-8 bytes: a ping carrying the literal text ping, and a text frame
 * carrying a serialized JSON object.
 */
package games.my.support.internal

import org.json.JSONObject

internal object FrameFactory {
    fun pingFrame(): Frame {
        val byteArray = "ping".toByteArray(Charsets.UTF_8)
        return Frame(Opcode.PING, byteArray, byteArray.size)
    }

    fun textFrame(payload: JSONObject): Frame {
        val out = payload.toString()
        val byteArray = out.toByteArray(Charsets.UTF_8)
        return Frame(Opcode.TEXT, byteArray, byteArray.size)
    }
}
