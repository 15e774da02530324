package games.my.mrgs.didomi.internal

import games.my.mrgs.internal.bus.CoreDelegates
import games.my.mrgs.internal.bus.data.ConsentStatus
import io.didomi.sdk.Didomi
import io.didomi.sdk.events.ConsentChangedEvent
import io.didomi.sdk.events.EventListener
import io.didomi.sdk.events.ReadyEvent

/**
 * Tracks whether the user's consent is collected: once Didomi is ready and has nothing left to
 * collect, the other modules are told that consent collection finished, again after each change
 * of the user's choice.
 */
internal class StateHandler(private val didomi: Didomi) : EventListener() {
    @Volatile
    var acceptanceLevel: AcceptanceLevel? = null
        private set

    fun refresh() {
        try {
            if (!didomi.isReady() || didomi.shouldUserStatusBeCollected()) {
                return
            }
            val level = if (didomi.isConsentRequired()) didomi.getUserStatus().toAcceptanceLevel() else AcceptanceLevel.ACCEPTED_ALL
            if (level != acceptanceLevel) {
                acceptanceLevel = level
                CoreDelegates.consentStatuses.tryEmit(ConsentStatus.FINISHED)
            }
        } catch (e: Exception) {
            games.my.mrgs.MRGSLog.d("MRGSDidomi couldn't refresh the state, cause: $e")
        }
    }

    override fun ready(event: ReadyEvent) {
        refresh()
    }

    override fun consentChanged(event: ConsentChangedEvent) {
        refresh()
    }
}
