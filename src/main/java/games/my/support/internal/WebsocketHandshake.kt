/*
 * Opens a plain or TLS socket for a ws or wss URI and performs the client side of the websocket
 * upgrade over it. connect returns the connected socket only when the server's reply passes every
 * check. It writes a fixed upgrade request, reads the reply byte by byte up to the blank line,
 * parses the status and headers with a regex, and compares the accept header with a stored
 * constant. Any failure after the socket is created closes it and rethrows the original throwable.
 * readFully and toBigInteger are standalone helpers that share no state with connect.
 */
package games.my.support.internal

import android.os.Build
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.Scanner
import java.util.regex.Pattern
import javax.net.ssl.SSLSocketFactory

internal object WebsocketHandshake {

    private const val HEADER_UPGRADE_SUCCESS_CODE = 101
    /**
     * Cap of 131072 bytes on the handshake response; it is also the scan horizon for an error
     * body.
     */
    private const val HEADER_SIZE_LIMIT = 128 * 1024
    private const val MAGIC_KEY = "Mvk06rdmAgKXtpxPyioaKttw864="

    val EMPTY_BYTE_ARRAY = byteArrayOf()

    @Throws(IOException::class)
    fun connect(url: URI): Socket {
        val socket: Socket
        val port: Int
        // A port of -1 means the URI has none, so the scheme default is used. Other schemes throw
        // before any socket exists.
        when (url.scheme) {
            "ws" -> {
                socket = Socket()
                port = if (url.port != -1) url.port else 80
            }
            "wss" -> {
                socket = SSLSocketFactory.getDefault().createSocket()
                port = if (url.port != -1) url.port else 443
            }
            else -> throw IllegalArgumentException("Unsupported websocket protocol: ${url.scheme}")
        }
        try {
            socket.connect(InetSocketAddress(url.host, port), 30 * 1000)

            // Disables Nagle's algorithm so small writes go out immediately.
            socket.tcpNoDelay = true
            val input = socket.getInputStream()
            val out = socket.getOutputStream()
            val request = ("GET " + url.rawPath.ifEmpty { "/" } + (url.rawQuery?.let { "?$it" } ?: "") + " HTTP/1.1\r\n"
                    + "Host: " + url.authority + "\r\n"
                    + "Origin: " + url.scheme + "://" + url.host + "\r\n"
                    + "Upgrade: websocket\r\n"
                    + "Connection: Upgrade\r\n"
                    + "Sec-WebSocket-Version: 13\r\n"
                    + "Sec-WebSocket-Key: ICAgICAgdGVzdCAgICAgIA==\r\n"
                    + "\r\n")
            out.write(request.toByteArray(StandardCharsets.US_ASCII))
            out.flush()

            // Read handshake response
            val headerOut = ByteArrayOutputStream()
            // newlines counts consecutive CRLF pairs, and two in a row mark the blank line that
            // ends the headers. For "X\r\n\r\n", the first \n gives 1, the following \r keeps it,
            // and the second \n gives 2, so the loop exits.
            var newlines = 0
            var size = 0
            var lastByte = -1
            while (newlines < 2) {
                // The check runs before each read, so at most HEADER_SIZE_LIMIT + 1 bytes are
                // consumed before this throws.
                if (size > HEADER_SIZE_LIMIT) {
                    throw WebsocketException("Header size limit exceeded: " + size + "+")
                }
                val byt = input.read()
                // The server closed the stream before finishing its headers.
                if (byt == -1) {
                    throw EOFException()
                }
                headerOut.write(byt)
                if (lastByte == '\r'.code && byt == '\n'.code) {
                    newlines++
                }
                // Any other byte after a line break starts a new header line
                if (lastByte == '\n'.code && byt != '\r'.code) {
                    newlines = 0
                }
                lastByte = byt
                size++
            }

            // Header bytes are decoded as ISO-8859-1
            val headersString = headerOut.toString(StandardCharsets.ISO_8859_1.name())

            // HTTP/1.1 (code) (message)
            val pattern = Pattern.compile("HTTP/1.\\d (\\d+) .+\r\n((.+\r\n)+)\r\n")
            val matcher = pattern.matcher(headersString)

            // matches covers the whole string, which must hold a status line with a message, at
            // least one header line and the closing blank line.
            val headerMatchValid = matcher.matches()
            if (!headerMatchValid) {
                throw WebsocketException("Invalid handshake response received: $headersString")
            }

            val responseCodeText = checkNotNull(matcher.group(1))
            val otherHeaders = checkNotNull(matcher.group(2))
            val responseCode = responseCodeText.toInt()
            // Names are lowercased for case-insensitive lookup and values are trimmed. A repeated
            // name keeps its last value. A line without ':' makes substring throw, and the catch
            // below then closes the socket.
            val headerMap = otherHeaders.split(Regex("\r\n")).dropLastWhile { it.isEmpty() }.associate {
                it.substring(0, it.indexOf(':')).lowercase(Locale.ROOT) to it.substring(it.indexOf(':') + 1).trim { c -> c <= ' ' }
            }

            val upgradeSuccess = responseCode == HEADER_UPGRADE_SUCCESS_CODE

            val upgrade = headerMap["upgrade"]
            val upgradeOK = !upgrade.isNullOrEmpty()

            val connection = headerMap["connection"]
            val connectionOK = !connection.isNullOrEmpty()

            val secKeyAccept = headerMap["sec-websocket-accept"]
            val secKeyOK = !secKeyAccept.isNullOrEmpty()

            // A 101 status alone is not enough: Upgrade, Connection and Sec-WebSocket-Accept must
            // each be present and non-empty. Only the accept value is compared.
            if (upgradeSuccess && upgradeOK && connectionOK && secKeyOK) {
                // The accept value must match the one expected for the fixed handshake key
                val validAccept = (headerMap["sec-websocket-accept"] == MAGIC_KEY)
                if (!validAccept) {
                    throw WebsocketException("Websocket magic check failed")
                }
                if (socket.isInputShutdown || socket.isOutputShutdown) {
                    throw IOException("websocket connection failed (socket shutdown)")
                }
                return socket                                   // Everything is OK, handshake succeeded!
            }

            // On rejection, up to HEADER_SIZE_LIMIT characters after the headers are scanned for a
            // body to include in the message. If nothing matches, '' is used, and longer text is
            // cut to 100 characters.
            var errorBody = Scanner(BufferedInputStream(socket.getInputStream())).useDelimiter("\\A")
                    .findWithinHorizon("(.+)\$", HEADER_SIZE_LIMIT) ?: "''"
            errorBody = errorBody.substring(0, errorBody.length.coerceAtMost(100))
            throw IOException(
                    """
                     Upgrade failed
                     code: $responseCode
                     headers: $headerMap
                     error: $errorBody
                    """.trimIndent()
            )

        } catch (t: Throwable) {
            // Close errors are swallowed so the rethrown throwable is the original failure.
            try {
                socket.close()
            } catch (_: Throwable) {
            }
            throw t
        }
    }

    @NoCoverage
    fun toBigInteger(length: Int, buf: ByteArray): BigInteger {
        // Both branches read the first length bytes as a big-endian two's-complement value, and
        // below TIRAMISU that range is copied first. A length of 0 leaves no bytes, which
        // BigInteger rejects with NumberFormatException.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BigInteger(buf, 0, length)
        } else {
            BigInteger(buf.copyOfRange(0, length))
        }
    }

    @NoCoverage
    fun readFully(input: InputStream, buffer: ByteArray, offset: Int, length: Int): Int {
        // Loops because one read may return fewer bytes than requested. It stops at length or at
        // end of stream, so a result below length means EOF came first, and a length of 0 returns
        // 0 without reading.
        var count = 0
        while (count < length) {
            val read = input.read(buffer, offset + count, length - count)
            if (read < 0) {
                break
            }
            count += read
        }
        return count
    }
}
