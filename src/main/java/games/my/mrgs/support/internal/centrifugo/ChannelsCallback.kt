/*
 * Handles the channel request made by Centrifuge.subscribe. On a successful response it stores the
 * listener under channelName in centrifuge.channelListeners and sends one id 2 frame per returned
 * channel over centrifuge's socket. Each failure path reports onError and then onClosed.
 */
package games.my.mrgs.support.internal.centrifugo

import games.my.mrgs.support.internal.tinysocket.WebSocketFrame
import java.io.IOException
import org.json.JSONObject
import pb.ApiResponse
import pb.ResponseCallback
import qb.ChannelsResponse
import sb.ChannelListener

internal class ChannelsCallback(
    private val listener: ChannelListener,
    private val centrifuge: Centrifuge,
    private val channelName: String
) : ResponseCallback<ChannelsResponse> {

    override fun onResponse(response: ApiResponse<ChannelsResponse>) {
        if (!response.isSuccessful) {
            val error = IOException("Channels request failed: ${response.code} - ${response.message}")
            listener.onError(error)
            listener.onClosed()
            return
        }

        // A null body and a null channel list are both treated as failure.
        val channelsList = response.body?.channels
        if (channelsList == null) {
            val error = IOException("Channels request failed: There are no channels: ${response.body}")
            listener.onError(error)
            listener.onClosed()
            return
        }

        // The listener is stored under channelName, not under each channel.channel; onDataReceived
        // finds it only when a push names that same channel.
        centrifuge.channelListeners[channelName] = listener
        // Becomes true if at least one send does not throw. A failed send reports onError but does
        // not close the listener. An empty channel list leaves it false.
        var connected = false
        for (channel in channelsList) {
            try {
                val message = JSONObject()
                message.put("id", 2)
                message.put("method", 1)
                val params = JSONObject()
                params.put("channel", channel.channel)
                params.put("token", channel.token)
                message.put("params", params)
                centrifuge.socket.send(WebSocketFrame.factory.fromJson(message))
                connected = true
            } catch (e: Throwable) {
                listener.onError(e)
            }
        }

        if (!connected) {
            listener.onError(IllegalStateException("No successful requests"))
            listener.onClosed()
            // Undoes the registration made above so that no push is routed to a listener that is
            // already closed.
            centrifuge.channelListeners.remove(channelName)
        }
    }

    /**
     * The listener was never registered on this path, so only notification is needed.
     */
    override fun onFailure(e: Throwable) {
        listener.onError(e)
        listener.onClosed()
    }
}
