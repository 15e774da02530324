package games.my.mrgs.didomi.internal

import games.my.mrgs.didomi.MRGSDidomi
import games.my.mrgs.didomi.MRGSDidomiListener
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.bus.CoreDelegates
import games.my.mrgs.internal.bus.data.ConsentStatus
import io.didomi.sdk.Didomi
import io.didomi.sdk.events.ConsentChangedEvent
import io.didomi.sdk.events.EventListener
import io.didomi.sdk.events.ReadyEvent

/**
 * Tells the other modules how consent collection ended (a skip reason), and, when enabled, hands
 * the user's choice on to Firebase Analytics' consent settings.
 */
internal class ConsentNotifier(private val didomi: Didomi) : EventListener(), MRGSDidomiListener {
    @Volatile
    private var firebaseConsentEnabled = false

    fun setFirebaseConsentEnabled(enabled: Boolean) {
        firebaseConsentEnabled = enabled
        if (enabled && didomi.isReady()) {
            applyFirebaseConsent()
        }
    }

    override fun ready(event: ReadyEvent) {
        if (firebaseConsentEnabled) {
            applyFirebaseConsent()
        }
    }

    override fun consentChanged(event: ConsentChangedEvent) {
        if (firebaseConsentEnabled) {
            applyFirebaseConsent()
        }
    }

    override fun onInitializationSkipped(reason: MRGSDidomi.InitializationSkipReason) {
        CoreDelegates.consentStatuses.tryEmit(
            if (reason == MRGSDidomi.InitializationSkipReason.TIMEOUT) ConsentStatus.TIMEOUT else ConsentStatus.NOT_TCF_COUNTRY
        )
        if (firebaseConsentEnabled && isFirebaseAnalyticsLibAvailable()) {
            setAnalyticsCollectionEnabled(MRGServiceImpl.getAppContext(), true)
        }
    }

    private fun applyFirebaseConsent() {
        if (!isFirebaseAnalyticsLibAvailable()) {
            return
        }
        try {
            val purposes = didomi.getUserStatus().purposes
            setConsent(
                MRGServiceImpl.getAppContext(),
                !didomi.isConsentRequired() || purposes.isPurposeAccepted("cookies"),
                !didomi.isConsentRequired() || purposes.isPurposeAccepted("select_personalized_ads")
            )
        } catch (e: Exception) {
            games.my.mrgs.MRGSLog.d("MRGSDidomi couldn't set Firebase consent, cause: $e")
        }
    }
}
