/*
 * Encodes text as UTF-8 and wraps the bytes, with their length, in an AttachmentPayload.
 */
package games.my.support.internal

import java.nio.charset.Charset

internal object RequestBodies {

    fun fromText(content: String): AttachmentPayload {
        val bytes = content.toByteArray(Charset.forName("utf-8"))
        val length = bytes.size
        val arraySize = bytes.size.toLong()
        val offset = 0L
        val byteCount = length.toLong()
        // bounds check of the range taken from the array
        if ((offset or byteCount) < 0L || offset > arraySize || arraySize - offset < byteCount) {
            throw ArrayIndexOutOfBoundsException()
        }
        // Length counts UTF-8 bytes, not characters: "é" yields a length of 2.
        return AttachmentPayload(length, bytes)
    }
}
