/*
 * Sits between the UMP flow and a client listener. Each ready, consent-status or skip event
 * records a flag or reason before it is posted to the UI thread. This lets setListener replay
 * events that arrived before a listener was attached. Errors are not recorded, so only a listener
 * present when an error occurs receives it.
 */
package games.my.mrgs.ump.internal

import games.my.mrgs.MRGSError
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.ump.MRGSUmp
import games.my.mrgs.ump.MRGSUmpListener

/**
 * Remembers delivered UMP events and replays them on the UI thread to a listener set later.
 */
class UmpListenerDispatcher : MRGSUmpListener {

    private var listener: MRGSUmpListener? = null

    @Volatile
    var ready = false

    @Volatile
    var consentStatusReceived = false

    @Volatile
    var initializationSkipReason: MRGSUmp.InitializationSkipReason? = null

    /**
     * Replays in a fixed order: ready, then consent status, then skip reason. Passing null
     * detaches the listener and replays nothing.
     */
    fun setListener(listener: MRGSUmpListener?) {
        this.listener = listener
        listener?.let {
            if (ready) ThreadUtils.runOnUiThread { it.onReady() }
            if (consentStatusReceived) ThreadUtils.runOnUiThread { it.onConsentStatusReceived() }
            initializationSkipReason?.let { reason ->
                ThreadUtils.runOnUiThread {
                    it.onInitializationSkipped(reason)
                }
            }
        }
    }

    override fun onConsentStatusReceived() {
        // The flag is set before posting, so a listener attached later still gets this event
        // through setListener.
        consentStatusReceived = true
        listener?.let { ThreadUtils.runOnUiThread { it.onConsentStatusReceived() } }
    }

    override fun onError(error: MRGSError) {
        listener?.let { ThreadUtils.runOnUiThread { it.onError(error) } }
    }

    override fun onInitializationSkipped(reason: MRGSUmp.InitializationSkipReason) {
        initializationSkipReason = reason
        listener?.let { ThreadUtils.runOnUiThread { it.onInitializationSkipped(reason) } }
    }

    override fun onReady() {
        ready = true
        listener?.let { ThreadUtils.runOnUiThread { it.onReady() } }
    }
}
