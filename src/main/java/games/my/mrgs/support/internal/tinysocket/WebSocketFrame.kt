/*
 * Builds outgoing WebSocket frames and serializes them for WebSocketClient. Factory methods pair a
 * payload with its opcode and byte count. writeTo emits one unfragmented frame: the opcode byte, a
 * masked length field in 7-, 16- or 64-bit form, a four-byte mask field and then the payload bytes
 * as given.
 */
package games.my.mrgs.support.internal.tinysocket

import java.io.DataOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import org.json.JSONObject

internal class WebSocketFrame(
    val opcode: Opcode,
    private val payload: ByteArray,
    private val length: Int
) {

    enum class Opcode(val code: Byte) {
        CONTINUATION(0),
        TEXT(1),
        BINARY(2),
        CONNECTION_CLOSE(8),
        PING(9),
        PONG(10),
    }

    /**
     * Most significant byte first; for example, value 300 with size 2 shifts by 8 and then by 0,
     * giving bytes 1 and 44.
     */
    private fun toBigEndian(value: Int, sizeInBytes: Int): ByteArray {
        val array = ByteArray(sizeInBytes)
        for (i in array.indices) {
            array[i] = (value.toLong() shr array.size * Byte.SIZE_BITS - Byte.SIZE_BITS - Byte.SIZE_BITS * i).toByte()
        }
        return array
    }

    @Throws(IOException::class)
    fun writeTo(output: DataOutputStream) {
        // 0x80 sets FIN, so every frame is sent as final.
        output.write(opcode.code.toInt() or 0x80)

        // A length from 0 to 125 fits the 7-bit field, up to 65535 uses marker 126 plus 2 bytes,
        // and anything larger uses 127 plus 8 bytes; for example, 300 is written as 0xFE, 0x01,
        // 0x2C.
        val size = when {
            length <= 125 -> 1
            length <= 0xFFFF -> 2
            else -> 8
        }

        val dataLen = toBigEndian(length, size)

        when (size) {
            1 -> {
                output.write(dataLen[0].toInt() or 0x80) // Always send masked
            }
            2 -> {
                output.write(126 or 0x80) // Always send masked
                output.write(dataLen)
            }
            else -> {
                output.write(127 or 0x80) // Always send masked
                output.write(dataLen)
            }
        }

        // Omit masking
        output.writeInt(0)

        // Only the first length bytes are written, which matters for pong frames built on a larger
        // reused buffer.
        output.write(payload, 0, length)
        output.flush()
    }

    override fun toString(): String {
        val payloadToString = if (opcode == Opcode.TEXT) {
            String(payload, StandardCharsets.UTF_8)
        } else {
            "omitted"
        }
        return StringBuilder().apply {
            append("WebsocketFrame(")
            append("opcode=").append(opcode)
            append(", payload=").append(payloadToString)
            append(", length=").append(length)
            append(")")
        }.toString()
    }

    companion object Factory {
        fun closeFrame(payload: ByteArray): WebSocketFrame {
            return WebSocketFrame(Opcode.CONNECTION_CLOSE, payload, payload.size)
        }

        fun pingFrame(payload: String): WebSocketFrame {
            val secret = payload.toByteArray(StandardCharsets.UTF_8)
            return WebSocketFrame(Opcode.PING, secret, secret.size)
        }

        fun pongFrame(payload: ByteArray, length: Int): WebSocketFrame {
            return WebSocketFrame(Opcode.PONG, payload, length)
        }

        fun textFrame(payload: String): WebSocketFrame {
            val json = payload.toByteArray(StandardCharsets.UTF_8)
            return WebSocketFrame(Opcode.TEXT, json, json.size)
        }

        fun jsonFrame(payload: JSONObject): WebSocketFrame {
            val data = payload.toString()
            return textFrame(data)
        }
    }
}
