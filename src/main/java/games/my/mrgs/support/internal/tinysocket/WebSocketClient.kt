/*
 * Runs a small WebSocket client over a raw socket. Connect, send, ping and close requests become
 * messages for an EventLooper on a dedicated HandlerThread, and onEvent does the actual socket
 * opening and frame writing there. A separate reader thread parses incoming frames, answers pings
 * with queued pongs and hands data to the listener on BackgroundExecutor. The atomic state decides
 * which requests take effect. lastReadTime, updated by both reads and writes, decides when a ping
 * is due. onDisconnected is called from whichever thread ends the connection.
 */
package games.my.mrgs.support.internal.tinysocket

import android.os.HandlerThread
import android.os.Message
import android.os.SystemClock
import games.my.mrgs.MRGSLog
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.Socket
import java.net.URI
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import messaging.HandlerMessages
import util.BackgroundExecutor
import util.IoUtils

/**
 * Builder values are read once here; the HandlerThread starts immediately and keeps running until
 * shutdown quits it.
 */
internal class WebSocketClient(private val url: URI, builder: Builder = Builder()) {
    /**
     * Every socket write happens in onEvent on this one thread, so frames from different callers
     * never interleave on the stream.
     */
    private val handlerThread: HandlerThread = HandlerThread("MRGSMyGamesSupport[WSS]")
        .apply { start() }
    private val handler: EventLooper = EventLooper(handlerThread.looper, ::onEvent)
    private val readTimeout: Long = builder.readTimeout
    private val pingInterval: Long = builder.pingInterval
    private val reconnectDelay: Long = builder.reconnectDelay
    /**
     * Buffered, so the flush in writeTo sends each frame as a whole; it is replaced by each
     * openSocket and closed by closeSocket.
     */
    private var output: DataOutputStream? = null

    /**
     * Volatile because the reader thread compares it with its own captured socket to tell whether
     * that connection is still current.
     */
    @Volatile
    private var socket: Socket? = null
    private var listener: WebSocketListener? = null
    private var readerThread: Thread? = null
    /**
     * connect only leaves DISCONNECTED, reconnect only leaves CONNECTED, and disconnect moves any
     * other state to DISCONNECTED for exactly one caller.
     */
    private val state = AtomicReference(State.DISCONNECTED)

    /**
     * Volatile because the reader thread and the handler thread both write it, and the ping check
     * reads it.
     */
    @Volatile
    private var lastReadTime: Long = 0

    init {
        // Keeps the read timeout at least 10 s above the ping interval when both are enabled; the
        // defaults give 30000 - 20000 = 10000, which just passes, whereas a 25000 timeout would
        // fail.
        check(!(readTimeout > 0 && pingInterval > 0 && readTimeout - pingInterval < 10 * 1000)) {
            "socketReadTimeout should be higher than pingInterval at least 10000"
        }
    }

    enum class State {
        CONNECTING, RECONNECTING, CONNECTED, DISCONNECTED
    }

    // Event codes of the messages handled by the event looper
    private object MessageType {
        const val CONNECT = 1
        const val RECONNECT = 2
        const val SEND_FRAME = 3
        const val PING = 4
        const val CLOSE = 5
    }

    /**
     * Values are milliseconds; a pingInterval of zero or less disables pings, and a readTimeout of
     * 0 gives reads with no timeout.
     */
    class Builder {
        val readTimeout: Long = 30000
        val pingInterval: Long = 20000
        val reconnectDelay: Long = 5000
    }

    /**
     * The listener is replaced even if a connection is already in progress, but only a
     * DISCONNECTED client posts a CONNECT event.
     */
    fun connect(listener: WebSocketListener) {
        this.listener = listener
        if (state.compareAndSet(State.DISCONNECTED, State.CONNECTING)) {
            handler.sendMessage(HandlerMessages.newEmptyMessage(handler, MessageType.CONNECT))
        }
    }

    @Synchronized
    fun disconnect(e: Throwable? = null) {
        // connect and openSocket change state without this lock, so the compare-and-set is retried
        // until it succeeds; a client already DISCONNECTED returns without notifying anyone.
        do {
            val oldState = state.get()
            if (oldState == State.DISCONNECTED) {
                return
            }
        } while (!state.compareAndSet(oldState, State.DISCONNECTED))
        // Drops queued pings, sends and reconnects, so nothing is written after the close frame
        // queued below.
        handler.removeCallbacksAndMessages(null)
        // With no usable socket the listener is told at once; otherwise the CLOSE event writes the
        // frame, closes the socket and then notifies it.
        if (socket == null || socket?.isClosed == true || socket?.isConnected == false) {
            closeSocket(socket)
            listener?.onDisconnected(this, e)
        } else {
            // Send close frame: status code 1001 followed by "bye"
            sendFrame(MessageType.CLOSE, WebSocketFrame.Factory.closeFrame(byteArrayOf(3, -23, 98, 121, 101)))
        }
    }

    @Synchronized
    fun reconnect(millis: Long) {
        // Acts only from CONNECTED, so repeated failures collapse into one pending attempt; with
        // the default delay the RECONNECT event fires 5000 ms later, and openSocket replaces the
        // old socket.
        val oldState = state.get()
        if (oldState == State.CONNECTING || oldState == State.RECONNECTING || oldState == State.DISCONNECTED) {
            return
        }
        MRGSLog.d("MRGSMyGamesSupport[WSS] reconnect called")

        try {
            state.set(State.RECONNECTING)
            handler.removeCallbacksAndMessages(null)
            handler.sendMessageDelayed(HandlerMessages.newEmptyMessage(handler, MessageType.RECONNECT), millis)
        } catch (e: Throwable) {
            MRGSLog.error("MRGSMyGamesSupport[WSS] reconnect failed, cause: " + e.message, e)
        }
    }

    @Synchronized
    fun shutdown() {
        // disconnect queues the close frame before the quit runnable is posted, so the handler
        // gets about 2 s to write it before quitSafely stops the looper.
        disconnect()
        if (handlerThread.isAlive) {
            handler.postDelayed({
                if (handlerThread.isAlive) {
                    handlerThread.quitSafely()
                }
            }, 2000)
        }
    }

    fun send(frame: WebSocketFrame) {
        sendFrame(
            MessageType.SEND_FRAME, frame
        )
    }

    /**
     * Removing pending PING messages first keeps at most one ping scheduled.
     */
    private fun schedulePing(delay: Long) {
        val ping = HandlerMessages.newMessage(handler, MessageType.PING, WebSocketFrame.Factory.pingFrame("ping"))
        handler.removeMessages(MessageType.PING)
        handler.sendMessageDelayed(ping, delay)
    }

    /**
     * Frames are only queued here and written later in onEvent, so any thread may call this,
     * including the reader.
     */
    private fun sendFrame(what: Int, frame: WebSocketFrame) {
        try {
            val message = HandlerMessages.newMessage(handler, what, frame)
            handler.sendMessage(message)
        } catch (e: Throwable) {
            MRGSLog.error("MRGSMyGamesSupport[WSS] sedFrame failed, cause: " + e.message, e)
        }
    }

    @Synchronized
    private fun openSocket() {
        MRGSLog.d("MRGSMyGamesSupport[WSS] connecting to $url")
        // RECONNECT reuses this path, so the previous socket and its reader thread are torn down
        // first.
        closeSocket(socket)

        val socket: Socket
        try {
            socket = SocketIo.open(url)
            // A read that blocks longer than this makes the reader thread throw, which ends in
            // disconnect(e).
            socket.soTimeout = readTimeout.toInt()
            this.socket = socket
            output = DataOutputStream(socket.getOutputStream().buffered())
        } catch (e: Throwable) {
            MRGSLog.error("MRGSMyGamesSupport[WSS] Couldn't create socket, cause: " + e.message, e)
            state.set(State.DISCONNECTED)
            IoUtils.closeQuietly(this.socket)
            listener?.onDisconnected(this, e)
            return
        }

        lastReadTime = SystemClock.elapsedRealtime()
        state.set(State.CONNECTED)

        try {
            // The reader keeps this local socket; when it fails while that socket is still
            // current, it disconnects under the client lock, and errors from a replaced socket are
            // ignored.
            readerThread = thread {
                try {
                    socket.getInputStream().use { readLoop(it) }
                } catch (e: Throwable) {
                    MRGSLog.d("MRGSMyGamesSupport[WSS] socket reader thread error: $e")
                    synchronized(this) {
                        if (this.socket === socket) {
                            disconnect(e)
                        }
                    }
                } finally {
                    MRGSLog.d("MRGSMyGamesSupport[WSS] socket reader thread quit")
                }
            }
        } catch (e: Throwable) {
            MRGSLog.error("MRGSMyGamesSupport[WSS] Couldn't create socket thread reader, cause: " + e.message, e)
            state.set(State.DISCONNECTED)
            IoUtils.closeQuietly(socket)
            listener?.onDisconnected(this, e)
            return
        }

        // A throwing onConnected is only logged and does not stall the handler thread.
        BackgroundExecutor.execute {
            try {
                listener?.onConnected(this)
            } catch (e: Throwable) {
                MRGSLog.error("MRGSMyGamesSupport[WSS] listener#onConnected thrown exception: " + e.message, e)
            }
        }
    }

    @Throws(IOException::class)
    private fun readLoop(stream: InputStream) {
        // Reused for headers, extended lengths, small ping payloads and close reasons; it is
        // reallocated only for a close reason longer than 8 bytes.
        var header = ByteArray(8)
        // The interrupt from closeSocket stops the loop between frames, and closing the socket
        // ends a read that is already blocked.
        while (!Thread.interrupted()) {
            if (SocketIo.readFully(stream, header, 0, 2) < 2) {
                throw EOFException()
            }
            lastReadTime = SystemClock.elapsedRealtime()
            val rsv1 = (header[0].toInt() and 0x40) != 0
            val rsv2 = (header[0].toInt() and 0x20) != 0
            val rsv3 = (header[0].toInt() and 0x10) != 0
            // The FIN bit is not checked, so each data frame, continuation or not, is delivered
            // separately.
            val opcode = (header[0].toInt() and 0x0F).toByte()
            // The low seven bits hold the length or the 126/127 markers; byte 0x7E gives 126,
            // meaning a 16-bit length follows.
            var length = header[1].toInt() and 0x80.inv()
            // Frames with the mask bit or any RSV bit set are rejected. A negative, sign-extended
            // byte fails the same test, which is exactly the mask-bit case.
            if ((header[1].toInt() and 0x7F.inv()) != 0 || rsv1 || rsv2 || rsv3) {
                throw IrrecoverableException("Corrupt data received from server")
            }

            MRGSLog.d("MRGSMyGamesSupport[WSS] received control code: $opcode")

            // Opcodes 8 and above are control frames, limited to 125-byte payloads.
            if (opcode >= WebSocketFrame.Opcode.CONNECTION_CLOSE.code) {
                if (length > 125 || length < 0) {
                    throw IOException("Control frame exceeds allowed size")
                }

                if (opcode == WebSocketFrame.Opcode.PING.code) {
                    // A payload of up to 8 bytes reuses header, so the pong gets an explicit
                    // length and writes only those bytes.
                    val payload = if (length > header.size) ByteArray(length) else header
                    if (SocketIo.readFully(stream, payload, 0, length) < length) {
                        throw EOFException("Couldn't read payload for ping message")
                    }
                    send(WebSocketFrame.Factory.pongFrame(payload, length))
                    continue
                } else if (opcode == WebSocketFrame.Opcode.CONNECTION_CLOSE.code) {
                    val code: Int
                    // A close frame shorter than 2 bytes carries no status and is recorded as code
                    // 0.
                    if (length >= 2) {
                        code = SocketIo.readUShort(stream, header)
                        length -= 2
                    } else {
                        code = 0
                    }

                    var reason = SocketIo.defaultReason
                    if (length > 0) {
                        if (length > header.size) {
                            header = ByteArray(length)
                        }
                        if (SocketIo.readFully(stream, header, 0, length) < length) {
                            throw SocketClosedException("Couldn't read payload for close message")
                        }
                        reason = header.copyOf(length)
                    }
                    val closeMessage = buildString {
                        append("Sever closed connection: [").append(code).append("] - ")
                        append(String(reason, Charsets.UTF_8))
                    }
                    // Status 3005 becomes SocketExpiredException, any other status
                    // SocketClosedException; both leave the loop and reach the listener through
                    // disconnect(e).
                    if (code == 3005) {
                        throw SocketExpiredException(closeMessage)
                    } else {
                        throw SocketClosedException(closeMessage)
                    }
                }
            }

            // 126 means a 16-bit length follows and 127 a 64-bit one read into an Int; a negative
            // result is rejected below.
            when (length) {
                126 -> length = SocketIo.readUShort(stream, header)
                127 -> length = SocketIo.readLong(stream, header)
            }
            if (length < 0) {
                throw IrrecoverableException("Corrupt data received from server")
            }

            // Other control frames, such as pongs or opcodes 11 to 15, are skipped; only opcodes
            // below 8 deliver a payload.
            if (opcode >= WebSocketFrame.Opcode.CONNECTION_CLOSE.code) {
                SocketIo.skip(stream, length)
            } else {
                MRGSLog.d("MRGSMyGamesSupport[WSS] Received new data from websocket")
                val byteArray = readPayload(stream, length)
                BackgroundExecutor.execute {
                    try {
                        listener?.onDataReceived(this, byteArray)
                    } catch (e: Throwable) {
                        MRGSLog.error(
                            "MRGSMyGamesSupport[WSS] listener#onDataReceived thrown exception: " + e.message, e
                        )
                    }
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun readPayload(stream: InputStream, length: Int): ByteArray {
        // Reads in slices of at most 8192 bytes; for example, 20000 bytes arrive as 8192, 8192 and
        // 3616. A length of 0 returns an empty array.
        val chunkSize = minOf(length, 8192)
        val out = ByteArrayOutputStream(chunkSize)
        val buffer = ByteArray(chunkSize)
        var remaining = length
        while (remaining > 0) {
            val chunk = minOf(remaining, buffer.size)
            if (SocketIo.readFully(stream, buffer, 0, chunk) < chunk) {
                throw EOFException("Couldn't read message")
            }
            out.write(buffer, 0, chunk)
            remaining -= chunk
        }
        return out.toByteArray()
    }

    /**
     * The socket field itself is left set; disconnect later sees it closed.
     */
    private fun closeSocket(socket: Socket?) {
        IoUtils.closeQuietly(output)
        IoUtils.closeQuietly(socket)
        readerThread?.let { thread ->
            readerThread = null
            if (!thread.isInterrupted && thread.isAlive) {
                try {
                    thread.interrupt()
                } catch (e: Exception) {
                    MRGSLog.error("MRGSMyGamesSupport[WSS] Couldn't stop socket read thread, cause: " + e.message, e)
                }
            }
        }
    }

    private fun onEvent(msg: Message) {
        // Removing both codes means a CONNECT and a RECONNECT queued together open only one
        // socket.
        if (msg.what == MessageType.CONNECT || msg.what == MessageType.RECONNECT) {
            handler.removeMessages(MessageType.CONNECT)
            handler.removeMessages(MessageType.RECONNECT)
            openSocket()
            return
        }
        // A ping goes out only after pingInterval of idle time; with 20000 and the last read or
        // write 15000 ms ago, it is put off by 5000 ms.
        if (msg.what == MessageType.PING && pingInterval > 0) {
            val sinceLastRead = SystemClock.elapsedRealtime() - lastReadTime
            if (sinceLastRead < pingInterval) {
                schedulePing(pingInterval - sinceLastRead)
                return
            }
        }
        val frame = msg.obj as? WebSocketFrame ?: run {
            MRGSLog.error("MRGSMyGamesSupport[WSS]#onEvent couldn't find frame for event: " + msg.what)
            return
        }
        when (msg.what) {
            // The socket is closed and the listener is told even when the write fails, with that
            // failure passed as the cause.
            MessageType.CLOSE -> {
                var err: Throwable? = null
                try {
                    MRGSLog.d("MRGSMyGamesSupport[WSS] outgoing message: $frame")
                    frame.writeTo(output!!)
                } catch (e: IOException) {
                    MRGSLog.error("MRGSMyGamesSupport[WSS] failed to send websocket message, cause: " + e.message, e)
                    err = e
                } finally {
                    closeSocket(socket)
                    listener?.onDisconnected(this, err)
                }
            }

            MessageType.PING,
            MessageType.SEND_FRAME -> {
                try {
                    MRGSLog.d("MRGSMyGamesSupport[WSS] outgoing message: $frame")
                    frame.writeTo(output ?: throw IOException("Socket output is not open"))
                    // Writes count as activity, so a busy sender postpones pings, and pings start
                    // only after the first successful write.
                    lastReadTime = SystemClock.elapsedRealtime()
                    if (pingInterval > 0 && frame.opcode != WebSocketFrame.Opcode.CONNECTION_CLOSE) {
                        schedulePing(pingInterval)
                    }
                } catch (e: IOException) {
                    MRGSLog.error("MRGSMyGamesSupport[WSS] failed to send websocket message, cause: " + e.message, e)
                    // A dead socket ends in disconnect; an open socket whose write failed is
                    // replaced after reconnectDelay.
                    if (socket == null || socket!!.isClosed || !socket!!.isConnected) {
                        disconnect(e)
                    } else {
                        reconnect(reconnectDelay)
                    }
                }
            }

            else -> {
                MRGSLog.warning("MRGSMyGamesSupport[WSS]#onEvent unknown event: " + msg.what)
            }
        }
    }

}
