/*
 * Manages one websocket session and routes what arrives on it. connect() opens the socket, and
 * once it is open it sends a request with id 1 that carries the connection token. The reply's
 * "client" value moves the state to CONNECTED and is passed to onClientId. subscribe() then asks
 * apiClient for channel tokens, and ChannelsCallback registers the listener in channelListeners
 * and sends subscription frames over the same socket. onDataReceived handles every incoming frame:
 * it routes replies by id, hands channel pushes to the listener for that channel, and turns error
 * replies into disconnect(). connect() must succeed before subscribe() is accepted.
 */
package games.my.mrgs.support.internal.centrifugo

import games.my.mrgs.MRGSLog
import games.my.mrgs.support.internal.tinysocket.SocketExpiredException
import games.my.mrgs.support.internal.tinysocket.WebSocketClient
import games.my.mrgs.support.internal.tinysocket.WebSocketFrame
import games.my.mrgs.support.internal.tinysocket.WebSocketListener
import java.net.SocketException
import java.net.URI
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException
import org.json.JSONObject
import pb.TicketApi
import qb.Session.TokenProvider
import sb.ChannelEvent
import sb.ChannelListener

class Centrifuge(
    sessionUrl: URI,
    private val tokens: TokenProvider,
    private val apiClient: TicketApi
) {
    /**
     * Passed to onDisconnect; only RELEASE makes disconnect() shut the socket down instead of just
     * disconnecting it.
     */
    enum class DisconnectReason {
        UNKNOWN,
        INVALID_CLIENT,
        EXPIRED,
        ERROR,
        RELEASE
    }

    enum class State {
        NONE,
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }

    /**
     * Volatile so that writes from the socket listener and from onDataReceived are visible to
     * threads calling connect() or subscribe().
     */
    @Volatile
    private var state = State.NONE

    internal val socket = WebSocketClient(sessionUrl)
    /**
     * Keyed by channel name, filled by ChannelsCallback, read by onDataReceived and emptied by
     * disconnect().
     */
    internal val channelListeners = ConcurrentHashMap<String, ChannelListener>()

    /**
     * Invoked with the client id from the id 1 reply, which callers need to pass to subscribe().
     */
    var onClientId: ((clientId: String) -> Unit)? = null
    var onDisconnect: ((reason: DisconnectReason) -> Unit)? = null

    /**
     * Only a call made while not yet DISCONNECTED closes the socket and notifies listeners, but
     * onDisconnect fires on every call, so repeated calls report the reason again each time.
     */
    @Synchronized
    private fun disconnect(reason: DisconnectReason) {
        if (state != State.DISCONNECTED) {
            state = State.DISCONNECTED
            if (reason == DisconnectReason.RELEASE) {
                socket.shutdown()
            } else {
                socket.disconnect()
            }

            // The map is emptied before any onClosed runs, and the loop walks a snapshot, so
            // changes a callback makes to channelListeners do not affect this pass.
            val listeners = HashMap(channelListeners)
            channelListeners.clear()
            listeners.entries.forEach {
                it.value.onClosed()
            }
        }
        onDisconnect?.invoke(reason)
    }

    /**
     * Returns true as soon as socket.connect returns, before the handshake finishes; CONNECTED is
     * set only later in onDataReceived. On an exception it returns false and resets to NONE only
     * if the state is still CONNECTING.
     */
    @Throws(IllegalStateException::class)
    @Synchronized
    fun connect(): Boolean = if (state == State.CONNECTING || state == State.CONNECTED) {
        throw IllegalStateException("Impossible start a new connection when another one exist.")
    } else {
        try {
            state = State.CONNECTING
            socket.connect(object : WebSocketListener {
                override fun onConnected(client: WebSocketClient) {
                    MRGSLog.d("MRGSMyGamesSupportCentrifuge connected: $client")
                    // Sends {"id":1,"params":{"token":...}}; the id 1 is what onDataReceived
                    // matches to read the client id.
                    val connect = JSONObject()
                    connect.put("id", 1)
                    val params = JSONObject()
                    params.put("token", tokens.connectionToken())
                    connect.put("params", params)
                    client.send(WebSocketFrame.factory.fromJson(connect))
                }

                override fun onData(client: WebSocketClient, data: ByteArray) {
                    onDataReceived(data)
                }

                override fun onDisconnected(client: WebSocketClient, e: Throwable?) {
                    // A socket-side close sets DISCONNECTED directly without disconnect(), so
                    // channelListeners are neither cleared nor sent onClosed here.
                    // SocketExpiredException is checked before SocketException, and any other
                    // cause, including null, gives UNKNOWN.
                    state = State.DISCONNECTED
                    onDisconnect?.invoke(
                        when (e) {
                            is SocketExpiredException -> DisconnectReason.EXPIRED
                            is SocketException -> DisconnectReason.ERROR
                            else -> DisconnectReason.UNKNOWN
                        }
                    )
                }
            })
            true
        } catch (e: Throwable) {
            MRGSLog.error("MRGSMyGamesSupportCentrifuge, ${e.message}", e)
            if (state == State.CONNECTING) {
                state = State.NONE
            }
            false
        }
    }

    /**
     * Checks run in order: JSON parse, error, missing result, id reply, channel push, and anything
     * else.
     */
    private fun onDataReceived(rawData: ByteArray) {
        MRGSLog.d("MRGSMyGamesSupportCentrifuge#onDataReceived raw data: $rawData")
        // A frame that is not a JSON object is logged and dropped without changing state.
        val data = try {
            JSONObject(String(rawData))
        } catch (e: JSONException) {
            MRGSLog.error("MRGSMyGamesSupportCentrifuge#onDataReceived failed parsing data to json", e)
            return
        }
        MRGSLog.d("MRGSMyGamesSupportCentrifuge#onDataReceived parsed data: $data")
        if (data.has("error")) {
            // Error code 109 is treated as an expired token
            val code = data.optJSONObject("error")?.optInt("code")
            if (code != null && code == 109) {
                disconnect(DisconnectReason.EXPIRED)
            } else {
                disconnect(DisconnectReason.ERROR)
            }
            return
        }
        // A frame without a "result" object is ignored, and the state stays as it was.
        val result = data.optJSONObject("result")
        if (result == null) {
            MRGSLog.d("MRGSMyGamesSupportCentrifuge#onDataReceived failed to retrieve 'result' from: $data")
            return
        }

        // id 1 answers the connect request, id 2 a channel subscription request
        if (data.has("id")) {
            // A non-integer id becomes Int.MIN_VALUE and is logged as unknown. An id 2 reply is
            // only logged; no listener is called for it.
            val id = data.optInt("id", Int.MIN_VALUE)
            if (id != 1) {
                if (id != 2) {
                    MRGSLog.d("MRGSMyGamesSupportCentrifuge#onDataReceived unknown response 'id' from: $data")
                } else {
                    MRGSLog.d("MRGSMyGamesSupportCentrifuge#onDataReceived - Subscribed to channel: $result")
                }
            } else {
                // optString returns "" for a missing key, so {"id":1,"result":{}} takes the
                // failure branch.
                val client = result.optString("client")
                if (!client.isNullOrEmpty()) {
                    MRGSLog.d("MRGSMyGamesSupportCentrifuge#onDataReceived got 'client' from: $result")
                    state = State.CONNECTED
                    onClientId?.invoke(client)
                } else {
                    MRGSLog.d("MRGSMyGamesSupportCentrifuge#onDataReceived couldn't retrieve 'client' from: $result")
                    // Only during the handshake does a missing client reset to NONE and report
                    // INVALID_CLIENT; after CONNECTED, such a reply is only logged.
                    if (state == State.CONNECTING) {
                        state = State.NONE
                        onDisconnect?.invoke(DisconnectReason.INVALID_CLIENT)
                    }
                }
            }
            return
        }

        // Pushes carry no id. For {"result":{"channel":"c","data":{"data":{...}}}} the listener
        // for "c" gets ChannelEvent("c", {...}). If either nested "data" object is missing, a
        // JSONException is thrown, logged, and the event is dropped.
        if (result.has("channel")) {
            try {
                val channel = result.getString("channel")
                val listener = channelListeners[channel]
                if (listener == null) {
                    MRGSLog.warning("MRGSMyGamesSupportCentrifuge#onDataReceived couldn't find listener for channel: $channel")
                } else {
                    val json = result.getJSONObject("data").getJSONObject("data")
                    listener.onEvent(ChannelEvent(channel, json))
                }
            } catch (e: JSONException) {
                MRGSLog.error("MRGSMyGamesSupportCentrifuge#onDataReceived couldn't parse 'channel' from: $result")
            }
            return
        }
        MRGSLog.d("MRGSMyGamesSupportCentrifuge#onDataReceived unknown 'result': $result")
        // An unrecognized result aborts a pending handshake with UNKNOWN; once connected, it is
        // only logged.
        if (state == State.CONNECTING) {
            state = State.NONE
            onDisconnect?.invoke(DisconnectReason.UNKNOWN)
        }
    }

    /**
     * onDisconnect(RELEASE) is invoked before the callbacks are nulled, so the caller still
     * receives it.
     */
    fun release() {
        disconnect(DisconnectReason.RELEASE)
        onClientId = null
        onDisconnect = null
    }

    /**
     * Each validation failure calls onError and then onClosed synchronously, and no request is
     * sent. Otherwise the outcome arrives later through ChannelsCallback.
     */
    fun subscribe(client: String, channelName: String, listener: ChannelListener) {
        when {
            client.isEmpty() -> {
                listener.onError(IllegalArgumentException("client cannot be null or empty"))
                listener.onClosed()
                return
            }
            channelName.isEmpty() -> {
                listener.onError(IllegalArgumentException("channelName cannot be null or empty"))
                listener.onClosed()
                return
            }
            state != State.CONNECTED -> {
                listener.onError(IllegalStateException("WebSocket wasn't established"))
                listener.onClosed()
                return
            }
        }

        apiClient.requestChannels(
            client,
            tokens.subscriptionToken(),
            listOf(channelName),
            ChannelsCallback(listener, this, channelName)
        )
    }
}
