package games.my.support.internal

import games.my.support.function.Consumer
import games.my.support.provider.MGCentrifugeCredentialProvider
import org.json.JSONObject
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.Timer

/**
 * Keeps the user's unread ticket count: asks the ticket API once the centrifuge credential comes,
 * then listens on the user's Centrifugo channel for new answers; when the websocket drops, the
 * count is checked over HTTP every CHECK_INTERVAL_MS instead.
 */
internal class TicketsTracker(private val core: SupportCore, private val host: String, private val projectId: String,
                              private val centrifugoUrl: String) {
    private val timer = Timer("MGSupportTickets", true)
    @Volatile private var userId: String? = null
    @Volatile private var credential: MGCentrifugeCredentialProvider.Credential? = null
    private var checks: SimpleTimerTask? = null
    private var socket: WebSocketClient? = null

    @Synchronized
    fun start(userId: String) {
        if (userId == this.userId) return
        stop()
        this.userId = userId
        val provider = core.findProvider(MGCentrifugeCredentialProvider::class.java) ?: return
        provider.onRequested(Consumer { credential -> onCredential(userId, credential) })
    }

    @Synchronized
    fun stop() {
        userId = null
        credential = null
        checks?.cancel()
        checks = null
        socket?.shutdown()
        socket = null
    }

    @Synchronized
    private fun onCredential(userId: String, credential: MGCentrifugeCredentialProvider.Credential?) {
        if (userId != this.userId || credential == null) return
        this.credential = credential
        checkTickets()
        val client = WebSocketClient(URI(centrifugoUrl))
        client.listener = CentrifugeEventHandler(this)
        socket = client
        ThreadUtils.async(false) { client.connect() }
    }

    /** Checks the count over HTTP now and then every CHECK_INTERVAL_MS, until stopped. */
    @Synchronized
    fun startHttpChecks(reason: String) {
        if (userId == null || checks != null) return
        Logger.log(TAG) { "HTTP checks: $reason" }
        checks = SimpleTimerTask { checkTickets() }.also { timer.schedule(it, 0, CHECK_INTERVAL_MS) }
    }

    private fun checkTickets() {
        val user = userId ?: return
        val token = credential?.requestToken ?: return
        HttpRequest {
            url = URL("https://$host/support/tickets/unread/?project_id=${encode(projectId)}&user_id=${encode(user)}")
            headers.add("Authorization" to "Bearer $token")
        }.enqueue(object : ResultListener {
            override fun onResult(result: HttpResponse) {
                if (result.code == 200 && user == userId) core.onUnreadTickets(JSONObject(result.content).getInt("unread"))
            }

            override fun onError(throwable: Throwable) {
                Logger.logError(TAG, throwable) { "ticket check failed" }
            }
        })
    }

    fun onConnected(client: WebSocketClient) {
        val token = credential?.centrifugeToken ?: return
        client.enqueueFrame(3, WebSocketFrames.fromJson(JSONObject().put("id", 1).put("params", JSONObject().put("token", token))))
    }

    fun onDisconnected(client: WebSocketClient, error: Throwable?) {
        if (client == socket && error != null) ThreadUtils.async(false, DispatchRunnable("websocket closed: $error", this))
    }

    /** Centrifugo replies: the connect reply leads to the subscription, a push on the channel is a new answer. */
    fun receive(bytes: ByteArray) {
        val message = JSONObject(String(bytes, Charsets.UTF_8))
        val user = userId ?: return
        val error = message.optJSONObject("error")
        if (error != null) {
            Logger.log(TAG) { "Centrifugo error $error" }
        } else if (message.optInt("id") == 1) {
            socket?.enqueueFrame(3, WebSocketFrames.fromJson(JSONObject().put("id", 2).put("method", 1)
                .put("params", JSONObject().put("channel", channel(user)))))
        } else if (!message.has("id")) {
            val push = message.optJSONObject("result") ?: return
            val data = push.optJSONObject("data")?.optJSONObject("data")
            if (push.optString("channel") == channel(user) && data != null && data.has("unread")) core.onUnreadTickets(data.getInt("unread"))
        }
    }

    companion object {
        private const val TAG = "Tickets"
        const val CHECK_INTERVAL_MS = 60_000L

        /** The user's own channel: only a connection of that user may subscribe to it. */
        fun channel(userId: String) = "support#$userId"

        private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
    }
}
