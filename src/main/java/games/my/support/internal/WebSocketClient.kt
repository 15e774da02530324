/*
 * Keeps one WebSocket connection over a raw socket: connect performs the handshake and starts a
 * reader thread, while outgoing frames and timed events travel as numbered messages through a
 * FrameHandler on the WSS HandlerThread. handleMessage acts on them by code: 1 and 2 connect, 3
 * writes a frame, 4 sends or defers a keep-alive ping, and 5 writes a close frame and tears the
 * connection down. The reader thread parses incoming frames, queues pongs for pings and passes
 * data payloads to the listener's owner. Failures on either side go to disconnectWithError or
 * scheduleReconnect, which move the shared atomic state.
 */
package games.my.support.internal

import android.os.HandlerThread
import android.os.Message
import android.os.SystemClock
import android.util.Log
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.ProtocolException
import java.net.Socket
import java.net.URI
import java.util.concurrent.atomic.AtomicReference

internal class WebSocketClient(val url: URI) {
    /**
     * Shared by callers, the handler and the reader thread; disconnectWithError changes it with
     * compare-and-set so only one caller performs the teardown.
     */
    private val state = AtomicReference(ConnectionState.DISCONNECTED)

    @JvmField
    val handlerThread: HandlerThread = HandlerThread("WSS")
    private val handler: FrameHandler

    /**
     * The reader thread compares this with its own socket when it fails, and tears the connection
     * down only if they are still the same object.
     */
    @Volatile
    private var socket: Socket? = null
    private var outputStream: DataOutputStream? = null
    private var readerThread: Thread? = null

    /**
     * Elapsed-realtime time of the last frame written or the last frame header read; the ping
     * branch measures idle time against it.
     */
    @Volatile
    private var lastActivityTime = 0L

    var listener: CentrifugeEventHandler? = null

    init {
        val builder = ClientBuilder()
        handlerThread.start()
        // The thread is started before its looper is read, so start() has to come before the
        // handler is built.
        handler = FrameHandler(handlerThread.looper, HandlerCallback(this))
    }

    @Synchronized
    fun connect() {
        Logger.d(TAG) { connectingMessage(this) }
        // Set first so scheduleReconnect ignores write failures that arrive while the new socket
        // is being opened.
        state.set(ConnectionState.CONNECTING)

        // Closes the previous stream and socket and interrupts the old reader. Because connect
        // holds the lock, the old reader's failure handling waits until connect returns, when
        // socket already points elsewhere and runSocketReader's identity check skips the teardown.
        closeResources(socket)

        val localSocket: Socket = try {
            // After the handshake, a read that waits longer than TIMEOUT_MS throws a timeout
            // IOException, which ends readFrames and, through runSocketReader, disconnects the
            // client.
            WebsocketHandshake.connect(url).also { newSocket ->
                newSocket.soTimeout = TIMEOUT_MS
                socket = newSocket
                outputStream = DataOutputStream(BufferedOutputStream(newSocket.getOutputStream()))
            }
        } catch (e: Throwable) {
            // On handshake failure the state goes back to DISCONNECTED and the listener gets the
            // cause; no reconnect is scheduled from here.
            Logger.e(TAG, e) { socketCreateFailedMessage(e) }
            state.set(ConnectionState.DISCONNECTED)
            socket?.run {
                try {
                    close()
                } catch (ignore: Throwable) {
                }
            }
            listener?.onDisconnected(this, e)
            return
        }

        // Counts the fresh connection as activity for the idle-time check in the ping branch.
        lastActivityTime = SystemClock.elapsedRealtime()

        val readerThread: Thread = try {
            // thread() starts the reader at once; it loops until readFrames throws or sees the
            // interrupt flag.
            kotlin.concurrent.thread {
                runSocketReader(localSocket, this)
            }
        } catch (e: Throwable) {
            // If the reader thread cannot be created, the new socket is closed and the listener is
            // told, though socket and outputStream still refer to it.
            Logger.e(TAG, e) { readerCreateFailedMessage(e) }
            state.set(ConnectionState.DISCONNECTED)
            try {
                localSocket.close()
            } catch (ignore: Throwable) {
            }
            listener?.onDisconnected(this, e)
            return
        }

        this.readerThread = readerThread
        // CONNECTED is set only once both socket and reader exist; it is the only state from which
        // scheduleReconnect acts.
        state.set(ConnectionState.CONNECTED)

        // onConnected is handed to ThreadUtils.async rather than called inline while this method
        // holds the lock.
        ThreadUtils.async(false) {
            notifyConnected(this)
        }
    }

    /**
     * Wraps the frame in a message with code what and posts it; the reader uses code 3 for pongs
     * and disconnectWithError uses 5 for the close frame. A failure is only logged, so the frame
     * is lost.
     */
    fun enqueueFrame(what: Int, frame: WebsocketFrame) {
        try {
            val msg = RequestUtils.createAsyncMessage(handler, what, frame)
            handler.sendMessage(msg)
        } catch (e: Throwable) {
            Logger.e(TAG, e) { sendFrameFailedMessage(e) }
        }
    }

    /**
     * Codes 1 and 2 reconnect and return, 4 may defer itself; after that only messages whose obj
     * is a WebsocketFrame go on, and are written for 3 and 4 or written and then torn down for 5.
     */
    fun handleMessage(msg: Message) {
        when (msg.what) {
            // connect or reconnect
            1, 2 -> {
                // Drops other pending connect requests so several queued ones open a single
                // socket.
                handler.removeMessages(1)
                handler.removeMessages(2)
                connect()
                return
            }
            // ping
            4 -> {
                // resend Ping if there was no other traffic
                val sinceLastActivity = SystemClock.elapsedRealtime() - lastActivityTime
                // Example: with PING_INTERVAL 20000 and the last activity 12000 ms ago, the ping
                // is reposted 8000 ms later. After 20000 ms or more of silence control falls
                // through, and the ping in msg.obj is written by the 3/4 branch below.
                if (sinceLastActivity < PING_INTERVAL) {
                    // there was traffic within this time -> reschedule for the rest of the interval
                    val ping = WebSocketFrames.pingFrame()
                    val pingMessage = RequestUtils.createAsyncMessage(
                        handler,
                        4,
                        ping
                    )
                    // remove other PING events if any
                    handler.removeMessages(4)
                    handler.sendMessageDelayed(pingMessage, PING_INTERVAL - sinceLastActivity)
                    return
                }
            }
        }

        // Code 2 from scheduleReconnect carries null but returned above; any other message without
        // a frame is logged and dropped.
        val data = msg.obj
        if (data !is WebsocketFrame) {
            Logger.w(TAG) { unmatchedEventMessage(msg) }
            return
        }
        when (msg.what) {
            // Resources are closed and the listener notified whether or not the write fails; the
            // listener receives the IOException or null.
            5 -> {
                // send the closing frame, then close the connection

                var exception: IOException? = null
                try {
                    Logger.d(TAG) { outgoingMessage(data) }

                    data.writeTo(outputStream!!)
                } catch (e: IOException) {
                    exception = e
                    Logger.e(TAG, e) { sendFailedMessage(e) }
                } finally {
                    closeResources(socket)

                    listener?.onDisconnected(this, exception)
                }
            }
            // 3 carries ordinary frames and pongs, 4 a ping that is due. Each successful write
            // refreshes lastActivityTime and restarts the ping timer, so a ping goes out only
            // after PING_INTERVAL with no traffic.
            4, 3 -> {
                try {
                    Logger.d(TAG) { sendingFrameMessage(data) }

                    data.writeTo(outputStream!!)
                    lastActivityTime = SystemClock.elapsedRealtime()

                    // schedule a Ping event if it's not a close event
                    if (data.opcode != OpCode.CONNECTION_CLOSE) {
                        val ping = WebSocketFrames.pingFrame()
                        val pingMessage = RequestUtils.createAsyncMessage(
                            handler,
                            4,
                            ping
                        )
                        // Keeps at most one ping pending.
                        handler.removeMessages(4)
                        handler.sendMessageDelayed(pingMessage, PING_INTERVAL)
                    }
                } catch (e: IOException) {
                    // A write failure on a socket that is closed or not connected ends the
                    // connection; on a socket that still looks open, a reconnect is scheduled
                    // instead, which only takes effect while CONNECTED.
                    Logger.e(TAG, e) { writeFailedMessage(e) }
                    val localSocket = socket
                    if (localSocket == null || localSocket.isClosed || !localSocket.isConnected) {
                        disconnectWithError(e)
                    } else {
                        scheduleReconnect()
                    }
                }
            }
            else -> {
                if (Logger.ENABLED) {
                    Log.w("MGSupport", "[WSS] " + unknownEventMessage(msg))
                }
            }
        }
    }

    /**
     * Reads server frames until interrupted; every other exit is an exception, which
     * runSocketReader turns into a disconnect. Each data frame's payload is delivered on its own,
     * and the FIN bit of the first byte is not examined.
     */
    @Throws(IOException::class)
    private fun readFrames(inputStream: InputStream) {
        var isRSV1: Boolean
        var isRSV2: Boolean
        var isRSV3: Boolean
        var isMasked: Boolean
        var control: Int
        var data: ByteArray
        // Eight bytes hold the two header bytes, the largest extended length field and short
        // control payloads.
        var controlBuffer = ByteArray(8)
        while (!Thread.interrupted()) {
            // read the first two bytes of the frame - if there are less than 2 bytes available then
            // we have reached the end of stream
            if (WebsocketHandshake.readFully(inputStream, controlBuffer, 0, 2) < 2) {
                // Fewer than 2 header bytes means the stream ended.
                throw EOFException()
            }
            // Any incoming header counts as activity and so pushes the next ping back.
            lastActivityTime = SystemClock.elapsedRealtime()

            // extensions
            isRSV1 = controlBuffer[0].toInt() and 0x40 != 0
            isRSV2 = controlBuffer[0].toInt() and 0x20 != 0
            isRSV3 = controlBuffer[0].toInt() and 0x10 != 0

            // opcode - last four bits of the first byte
            control = controlBuffer[0].toInt() and 0xF
            isMasked = controlBuffer[1].toInt() and 0x80 != 0
            // Low seven bits of the second byte: the length itself up to 125, or 126 and 127
            // meaning a 2- or 8-byte extended length follows.
            var framePayloadLen1 = controlBuffer[1].toInt() and 0x7F
            // A server must not mask its frames, and RSV bits must be zero unless an extension
            // defines them; either case ends the connection with ProtocolException.
            if (isMasked || isRSV1 || isRSV2 || isRSV3) {
                throw ProtocolException("Corrupt data received from server")
            }
            Logger.d(TAG) { receivedControlCodeMessage(control) }
            data = WebsocketHandshake.EMPTY_BYTE_ARRAY

            // Opcodes 8 and above are control frames (8 close, 9 ping, 10 pong), whose payload may
            // not exceed 125 bytes.
            if (control >= 8) {
                // we must read (or skip) payload of control frames too

                if (framePayloadLen1 > 125 || framePayloadLen1 < 0) {
                    // control frame may be 125 bytes at most
                    throw IOException("Control frame exceeds allowed size")
                }

                // ping
                if (control == OpCode.PING.value) {
                    // Payloads up to 8 bytes reuse controlBuffer; longer ones, up to 125, get
                    // their own array.
                    data = if (framePayloadLen1 > controlBuffer.size) {
                        ByteArray(framePayloadLen1)
                    } else {
                        controlBuffer
                    }

                    if (WebsocketHandshake.readFully(
                            inputStream,
                            data,
                            0,
                            framePayloadLen1
                        ) < framePayloadLen1
                    ) {
                        throw EOFException("Couldn't read payload for ping message")
                    }

                    // reply with pong response
                    val pong = WebsocketFrame(OpCode.PONG, data, framePayloadLen1)
                    // The pong echoes the ping payload and goes out through the handler queue with
                    // code 3 instead of being written from the reader thread.
                    enqueueFrame(3, pong)
                    continue
                }

                // connection close
                if (control == OpCode.CONNECTION_CLOSE.value) {

                    // A close payload of 2 or more bytes starts with a 16-bit status code; its
                    // bytes go into positions 1 and 2, and position 0, still holding the first
                    // header byte, is zeroed before the three bytes are converted. Shorter
                    // payloads yield code 0.
                    val errorCode = if (framePayloadLen1 >= 2) {
                        framePayloadLen1 -= 2

                        if (WebsocketHandshake.readFully(
                                inputStream,
                                controlBuffer,
                                1,
                                2
                            ) < 2
                        ) {
                            throw EOFException()
                        }
                        controlBuffer[0] = 0
                        WebsocketHandshake.toBigInteger(3, controlBuffer).toInt()
                    } else 0

                    // The remaining bytes are the reason text; controlBuffer is replaced by a
                    // larger array when the reason exceeds 8 bytes.
                    if (framePayloadLen1 > 0) {
                        if (framePayloadLen1 > controlBuffer.size) {
                            // we need to read payload but controlBuf is not enough -> allocate more space
                            controlBuffer = ByteArray(framePayloadLen1)
                        }
                        data = controlBuffer

                        if (WebsocketHandshake.readFully(
                                inputStream,
                                controlBuffer,
                                0,
                                framePayloadLen1
                            ) < framePayloadLen1
                        ) {
                            throw ConnectionException("Couldn't read payload for close message")
                        }
                    }

                    // A close frame always ends the loop with an exception: status 3005 gives
                    // ServerClosedException, any other code ConnectionException, both carrying the
                    // reason decoded as UTF-8.
                    throw when (errorCode) {
                        3005 -> ServerClosedException(
                            "Sever closed connection: [$errorCode] - ${
                                String(
                                    data,
                                    0,
                                    framePayloadLen1,
                                    Charsets.UTF_8
                                )
                            }"
                        )
                        else -> ConnectionException(
                            "Sever closed connection: [$errorCode] - ${
                                String(
                                    data,
                                    0,
                                    framePayloadLen1,
                                    Charsets.UTF_8
                                )
                            }"
                        )
                    }
                }
            }

            // read frame actual payload length
            if (framePayloadLen1 == 126) {
                // Only data frames reach the 126 and 127 cases, because control frames longer than
                // 125 were rejected above.
                if (WebsocketHandshake.readFully(
                        inputStream,
                        controlBuffer,
                        1,
                        2
                    ) < 2
                ) {
                    throw EOFException()
                }
                controlBuffer[0] = 0
                framePayloadLen1 = WebsocketHandshake.toBigInteger(3, controlBuffer).toInt()
            } else if (framePayloadLen1 == 127) {
                if (WebsocketHandshake.readFully(
                        inputStream,
                        controlBuffer,
                        0,
                        8
                    ) < 8
                ) {
                    throw EOFException()
                }
                val extendedLength = WebsocketHandshake.toBigInteger(8, controlBuffer).toLong()
                // The 8-byte length has to fit an Int because the payload is read into one
                // ByteArray.
                if (extendedLength < 0 || extendedLength > Int.MAX_VALUE) {
                    throw ProtocolException("Frame payload length out of range")
                }
                framePayloadLen1 = extendedLength.toInt()
            }

            // Control frames still here are pongs or unknown control opcodes; their payload is
            // discarded so the next read starts at a frame boundary.
            if (control >= 8) {
                // skip the payload of the remaining control frames
                var totalSkipped = framePayloadLen1.toLong()

                while (totalSkipped > 0) {
                    val skipped = inputStream.skip(totalSkipped)

                    // skip may return fewer bytes than asked; 0 falls back to a one-byte read that
                    // also detects end of stream, and a negative or oversized count is rejected.
                    if (skipped > 0 && skipped <= totalSkipped) {
                        totalSkipped -= skipped
                    } else if (skipped == 0L) {
                        // can't skip more bytes - try to read single byte instead
                        if (inputStream.read() == -1) {
                            throw EOFException()
                        }
                        totalSkipped--
                    } else {
                        throw ProtocolException("Unable to skip exactly")
                    }
                }
                continue
            }

            Logger.d(TAG) { receivedDataMessage() }

            // read actual frame payload
            val message = ByteArray(framePayloadLen1)

            // A new array for each message, because it is handed on asynchronously and
            // controlBuffer is overwritten by later reads.
            if (WebsocketHandshake.readFully(
                    inputStream,
                    message,
                    0,
                    framePayloadLen1
                ) < framePayloadLen1
            ) {
                throw EOFException("Couldn't read message")
            }
            // Delivery goes through ThreadUtils.async instead of running inline on the reader
            // thread.
            ThreadUtils.async(false) {
                deliverData(this, message)
            }
        }
    }

    /**
     * Ends the connection once: only the caller whose compare-and-set moves the state to
     * DISCONNECTED continues, and later calls return at once. With a live socket the close frame
     * is queued as code 5, whose handling closes resources and notifies the listener; otherwise
     * both happen here directly.
     */
    @Synchronized
    private fun disconnectWithError(e: Throwable?) {
        var localState: ConnectionState?

        do {
            localState = state.get()
            if (localState == ConnectionState.DISCONNECTED) {
                return
            }
        } while (!state.compareAndSet(localState, ConnectionState.DISCONNECTED))

        // Clears queued frames, pings and reconnects before the close frame is queued, so nothing
        // else is pending ahead of it.
        handler.removeCallbacksAndMessages(null)

        // we want to avoid closing socket before sending the closing frame
        // for this reason, we can just pass it through outgoing queue and schedule disconnect after writing it
        val localSocket = socket
        if (localSocket == null || localSocket.isClosed || !localSocket.isConnected) {
            // if socket is closed or not connected - closing frame probably wouldn't be sent
            // so let's just close the resources and return
            closeResources(socket)

            listener?.onDisconnected(this, e)
        } else {
            // close code 1001 followed by the reason "bye"
            val closeFrame = WebsocketFrame(
                OpCode.CONNECTION_CLOSE,
                byteArrayOf(3, -23, 98, 121, 101),
                5
            )
            enqueueFrame(5, closeFrame)
        }
    }

    /**
     * Closes the output stream and the given socket, ignoring errors, then interrupts and forgets
     * the reader thread; closing the socket makes a read blocked in the reader throw, and the
     * interrupt is seen at the next loop check.
     */
    private fun closeResources(localSocket: Socket?) {
        outputStream?.run {
            try {
                close()
            } catch (ignore: Throwable) {
                // do nothing
            }
        }

        localSocket?.run {
            try {
                close()
            } catch (ignore: Throwable) {
                // do nothing
            }
        }

        readerThread?.run {
            // Cleared before interrupting so a later call does not target the same thread again.
            readerThread = null
            // interrupt the reader thread if it is still running
            if (!isInterrupted && isAlive) {
                try {
                    interrupt()
                } catch (e: Exception) {
                    Logger.e(TAG, e) { stopReaderFailedMessage(e) }
                }
            }
        }
    }

    /**
     * Acts only from CONNECTED: it switches to RECONNECTING, clears the queue and posts code 2
     * after RECONNECT_INTERVAL, so handleMessage calls connect about 5000 ms later. Calls while
     * connecting, reconnecting or disconnected are ignored, so repeated write failures produce one
     * reconnect.
     */
    @Synchronized
    private fun scheduleReconnect() {
        val localState = state.get()
        if (localState == ConnectionState.CONNECTING || localState == ConnectionState.RECONNECTING) {
            // if state is already connecting or reconnecting - just return
            return
        }

        if (localState == ConnectionState.DISCONNECTED) {
            // if state already disconnected - nothing to do
            return
        }
        Logger.d(TAG) { reconnectCalledMessage() }

        try {
            state.set(ConnectionState.RECONNECTING)

            handler.removeCallbacksAndMessages(null)

            val msg = RequestUtils.createAsyncMessage(handler, 2, null)
            handler.sendMessageDelayed(msg, RECONNECT_INTERVAL)
        } catch (e: Throwable) {
            Logger.e(TAG, e) { reconnectFailedMessage(e) }
        }
    }

    /**
     * Starts the disconnect, then, while the handler thread is alive, posts ThreadQuitRunnable
     * 2000 ms later; the close frame queued by disconnectWithError has no delay and is handled
     * before it.
     */
    @Synchronized
    fun shutdown() {
        disconnectWithError(null)

        if (handlerThread.isAlive) {
            handler.postDelayed(ThreadQuitRunnable(this), RECONNECT_COUNTER_DIFF_MS)
            return
        }
    }

    companion object {
        private const val TAG = "WSS"

        // once this time goes from the last time we have sent any message from client to server -> send ping
        const val PING_INTERVAL = 20_000L

        /**
         * Delay between a write failure on a socket that still looks open and the reconnect
         * attempt.
         */
        private const val RECONNECT_INTERVAL = 5_000L

        /**
         * Delay before ThreadQuitRunnable is run by shutdown.
         */
        private const val RECONNECT_COUNTER_DIFF_MS = 2000L

        /**
         * Socket read timeout in milliseconds, longer than PING_INTERVAL.
         */
        private const val TIMEOUT_MS = 30_000

        private fun receivedControlCodeMessage(code: Int) = "Received control code: $code"

        private fun outgoingMessage(fme: WebsocketFrame) = "Outgoing message: $fme"

        private fun sendFailedMessage(e: IOException) =
            "failed to send websocket message, cause: ${e.message}"

        private fun stopReaderFailedMessage(e: java.lang.Exception) =
            "Couldn't stop socket read thread, cause: ${e.message}"

        private fun receivedDataMessage() = "Received new data from websocket"

        private fun sendFrameFailedMessage(e: Throwable) = "sedFrame failed, cause: ${e.message}"

        private fun connectingMessage(client: WebSocketClient) = "Connecting to ${client.url}"

        private fun unmatchedEventMessage(msg: Message) =
            "#onEvent couldn't find frame for event: ${msg.what}"

        private fun unknownEventMessage(msg: Message) =
            "#onEvent unknown event: ${msg.what}"

        private fun sendingFrameMessage(frame: WebsocketFrame) = "Outgoing message: $frame"

        private fun writeFailedMessage(e: IOException) =
            "failed to send websocket message, cause: ${e.message}"

        private fun socketCreateFailedMessage(e: Throwable) =
            "Couldn't create socket, cause: ${e.message}"

        /**
         * Body of the reader thread: the input stream is closed when readFrames ends, and on any
         * error the client is disconnected only if its socket is still this one, so a reader of a
         * replaced socket leaves the new connection alone. Holding the client's lock keeps the
         * check and the disconnect from interleaving with connect.
         */
        private fun runSocketReader(socket: Socket, client: WebSocketClient) {
            try {
                socket.getInputStream().use { inputStream ->
                    client.readFrames(inputStream)
                }
            } catch (e: Throwable) {
                Logger.d(TAG) { readerErrorMessage(e) }
                synchronized(client) {
                    if (client.socket === socket) {
                        client.disconnectWithError(e)
                    }
                }
            } finally {
                Logger.d(TAG) { readerQuitMessage() }
            }
        }

        /**
         * Listener exceptions are logged so they do not escape the async task.
         */
        private fun notifyConnected(client: WebSocketClient) {
            try {
                client.listener?.onConnected(client)
            } catch (e: Throwable) {
                Logger.e(TAG, e) { onConnectedFailedMessage(e) }
            }
        }

        /**
         * Passes a data frame's bytes to the listener's owner; with no listener or owner the bytes
         * are dropped, and exceptions are logged.
         */
        private fun deliverData(client: WebSocketClient, b: ByteArray) {
            try {
                client.listener?.owner?.receive(b)
            } catch (e: Throwable) {
                Logger.e(TAG, e) { onDataFailedMessage(e) }
            }
        }

        private fun readerCreateFailedMessage(e: Throwable) =
            "Couldn't create socket thread reader, cause: ${e.message}"

        private fun reconnectCalledMessage() = "Reconnect called"

        private fun reconnectFailedMessage(e: Throwable) = "reconnect failed, cause: ${e.message}"

        private fun onConnectedFailedMessage(e: Throwable) =
            "listener#onConnected thrown exception: ${e.message}"

        private fun onDataFailedMessage(e: Throwable) =
            "listener#onDataReceived thrown exception: ${e.message}"

        private fun readerErrorMessage(e: Throwable) = "Socket reader thread error: $e"

        private fun readerQuitMessage() = "Socket reader thread quit"
    }

}
