/*
 * Serializes one client websocket frame to a stream: the opcode byte, a masked length field, a
 * four-byte masking key and the payload.
 */
package games.my.support.internal

import java.io.DataOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets

internal class WebsocketFrame(val opcode: OpCode, val payload: ByteArray, val length: Int) {

    @Throws(IOException::class)
    fun writeTo(output: DataOutputStream) {
        // 0x80 sets the final-fragment bit, so every frame is sent unfragmented.
        output.write(0x80 or opcode.value)

        // Number of bytes used to encode the payload length
        val byteCount = if (length <= 125) 1 else if (length <= 0xffff) 2 else 8
        val lengthBytes = ByteArray(byteCount)
        // The length is written big-endian. For length 300, byteCount is 2 and bits is 8, giving
        // 300 ushr 8 = 0x01 and then 0x2C, written after 0xFE.
        var bits = 8 * byteCount - 8
        for (i in lengthBytes.indices) {
            lengthBytes[i] = (length.toLong() ushr bits - 8 * i).toByte()
        }

        when (byteCount) {
            8 -> {
                output.write(0xFF)
                output.write(lengthBytes)
            }
            2 -> {
                output.write(0xFE)
                output.write(lengthBytes)
            }
            // 0xFF and 0xFE are the mask bit plus 127 or 126, which mark an 8-byte or 2-byte
            // extended length. A short length sits beside the mask bit, so 100 becomes 0xE4.
            1 -> output.write(lengthBytes[0].toInt() or 0x80)
        }
        // Zero masking key
        output.writeInt(0)
        // Only the first length bytes of payload are sent.
        output.write(payload, 0, this.length)
        output.flush()
    }

    override fun toString(): String {
        // Only text payloads are decoded for display.
        val text = if (opcode == OpCode.TEXT) String(payload, StandardCharsets.UTF_8) else "omitted"
        return "WebsocketFrame(opcode=$opcode, payload=$text, length=$length)"
    }
}
