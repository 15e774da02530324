/*
 * Holds the age-gate credentials, the shared config and one gate per platform, and runs the
 * persist-then-send pipeline for analytics events. logEvent always stores the event first through
 * EventStorage. Only when setUp has supplied a projectId and secret does it flush every stored
 * event on a background thread. Each flush loads the stored list, posts it through EventSender and
 * deletes exactly that list, and only on success, so failed events stay for the next flush.
 */
package games.my.mrgs.age.gate.internal

import android.content.Context
import android.util.Log
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.age.gate.MRGSAgeGate
import games.my.mrgs.age.gate.MRGSAgeGateConfig
import games.my.mrgs.age.gate.MRGSAgeRangeResponse
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.internal.GdprHashStore
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.utils.ThreadUtils
import java.util.concurrent.ConcurrentHashMap

object AgeGateManager {
    var projectId: String? = null
        private set

    private var projectSecret: String? = null

    val config = MRGSAgeGateConfig()

    private val eventSender = EventSender()
    private val eventStorage = EventStorage()
    private val responseStorage = ResponseStorage()

    /**
     * Built on first need, then shared by every platform that falls into the else branch.
     */
    private val unsupportedGateLazy = lazy { createUnsupportedGate() }
    private val unsupportedGate get() = unsupportedGateLazy.value

    private val gatesByPlatform = ConcurrentHashMap<MRGSPlatform, MRGSAgeGate>()
    private val lock = Any()

    /**
     * Double-checked: the lock-free read serves the common case, and the second read inside
     * synchronized stops two threads from both creating and storing a gate for the same platform.
     */
    @JvmStatic
    fun getGate(platform: MRGSPlatform): MRGSAgeGate =
        gatesByPlatform[platform] ?: synchronized(this) {
            gatesByPlatform[platform] ?: createGate(platform)
                .also { gatesByPlatform[platform] = it }
        }

    private fun createGate(platform: MRGSPlatform) = when (platform) {
        MRGSPlatform.ANDROID -> GoogleAgeGate()
        MRGSPlatform.AMAZON -> AmazonAgeGate()
        MRGSPlatform.SAMSUNG -> SamsungAgeGate()
        else -> unsupportedGate
    }

    private fun sendUnsentEvents(context: Context,projectId: String, projectSecret: String) {
        // The whole load-send-remove cycle runs under this lock, and the send blocks until its
        // callback fires, so two overlapping flushes can't post the same stored events twice.
        synchronized(lock) {
            val events = eventStorage.loadEvents(context)
            if (events.isEmpty()) return
            val gdprHashHolder = GdprHashStore.getGdprHashHolder()
            // The fallback argument is evaluated before orElse is called, whether or not a stored
            // hash exists.
            val gdprHash = gdprHashHolder.orElse(GdprHashStore.getOrCreateGdprHash())
            eventSender.sendEvents(projectId, projectSecret, gdprHash, events) { result ->
                removeSentEvents(context, events, result)
            }
        }
    }

    private fun removeSentEvents(
        context: Context,
        eventsToRemove: List<AgeGateEvent>,
        result: Boolean
    ) {
        // On failure the events stay stored for a later flush.
        if (!result) return
        eventStorage.removeEvents(context, eventsToRemove)
    }

    private fun createUnsupportedGate() = UnsupportedAgeGate()

    fun logEvent(context: Context, event: AgeGateEvent) {
        MRGServiceImpl.setAppContext(context)
        eventStorage.saveEvent(context, event)
        // Copied to locals so the checks and the send see the same values even if setUp runs
        // concurrently.
        val projectId = this.projectId
        val projectSecret = this.projectSecret
        if (!projectId.isNullOrEmpty() && !projectSecret.isNullOrEmpty()) {
            sendEventsInBackground(context, projectId, projectSecret)
        } else {
            Log.w(
                "MRGService",
                "[MRGSAgeGate] #logEvent couldn't send events, cause: projectId or projectSecret wasn't set up"
            )
        }
    }

    fun saveResponse(context: Context, response: MRGSAgeRangeResponse) {
        responseStorage.saveResponse(context, response)
    }

    fun sendEventsInBackground(context: Context, projectId: String, projectSecret: String) {
        ThreadUtils.invokeInBackground {
            sendUnsentEvents(
                context = context,
                projectId = projectId,
                projectSecret = projectSecret
            )
        }
    }

    fun setUp(context: Context, projectId: String, projectSecret: String) {
        // take(4) yields the whole string when the secret is shorter than four characters.
        Log.d("MRGService", "[MRGSAgeGate] #setUp: projectId=$projectId, projectSecret=${projectSecret.take(4)}....")
        // Setting credentials does not flush pending events; they go out on the next logEvent or
        // sendEventsInBackground call.
        this.projectId = projectId
        this.projectSecret = projectSecret
        MRGSGDPR.getInstance().setup(context, projectId, projectSecret)
    }
}
