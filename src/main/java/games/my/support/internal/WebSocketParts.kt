package games.my.support.internal

import android.os.Handler
import android.os.Looper
import android.os.Message

/** The connection's state: CONNECTED only between a successful connect and the next disconnect. */
internal enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING }

/** The client's event queue on its own thread. */
internal class FrameHandler(looper: Looper, callback: Handler.Callback) : Handler(looper, callback)

/** Passes each queued event to the client. */
internal class HandlerCallback(private val client: WebSocketClient) : Handler.Callback {
    override fun handleMessage(msg: Message): Boolean {
        client.handleMessage(msg)
        return true
    }
}

/** The client's settings; the defaults are its constants. */
internal class ClientBuilder

internal object RequestUtils {
    fun createAsyncMessage(handler: Handler, what: Int, obj: Any?): Message =
        Message.obtain(handler, what, obj).apply { isAsynchronous = true }
}

/** The server closed the connection with code 3005: the connection token expired. */
internal class ServerClosedException(message: String) : ConnectionException(message)

/** The client side of the Centrifugo connection: the tracker gets its events and data. */
internal class CentrifugeEventHandler(val owner: TicketsTracker) {
    fun onConnected(client: WebSocketClient) = owner.onConnected(client)

    fun onDisconnected(client: WebSocketClient, error: Throwable?) = owner.onDisconnected(client, error)
}
