/*
 * Adapts the mediation interface onto the Braviria singleton. Initialization, version and debug
 * calls go to it, privacy choices go into MediationSettings, and revenue events update the current
 * session's figures before being tracked. The three dependency fields are filled only by
 * initializeDependencies. The init block runs it at once if the AdController is already
 * initialized, or queues it on that controller's callbacks. The impression activator and the ready
 * flag work as a pair: an activator set after the flag is true runs at once, and one set earlier
 * is run by the coroutine that sets the flag.
 */
package com.braviria.internal

import android.content.Context
import com.braviria.Braviria
import com.braviria.internal.mediation.MediationAdapter
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * An implementation of [MediationAdapter] that delegates to the [Braviria] instance.
 */
class BraviriaMediationAdapter : MediationAdapter, DiAware, CoroutineScope {

    /**
     * Assigned only by initializeDependencies; reading any of these three before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var config: ConfigManager
    private lateinit var eventsTracker: EventTracker
    private lateinit var sessionManager: SessionManager

    private val braviria: Braviria = Braviria.instance

    /**
     * With a SupervisorJob, a failing child coroutine, such as the one launched by
     * initializeDependencies, does not cancel this scope.
     */
    override val coroutineContext: CoroutineContext =
        SupervisorJob() + CoroutineName("MediationAdapter") + CoroutineDispatchers.dispatcher.value

    private var impressionListener: (() -> Unit)? = null
    /**
     * Becomes true inside the coroutine launched after dependencies are injected, and stays true
     * from then on.
     */
    private val impressionListeningReady = AtomicBoolean(false)

    /**
     * Looked up from ComponentProvider on every access rather than stored.
     */
    override val di: DiComponent get() = ComponentProvider.getComponent()

    override val version: String get() = braviria.version

    override fun initialize(context: Context, appKey: String) {
        braviria.initialize(context, appKey)
    }

    override val isInitialized: Boolean get() = braviria.isInitialized

    override fun enableDebug(enabled: Boolean) {
        braviria.config.debugEnabled = enabled

        CompositeLogger.setEnabled(enabled)
    }

    override fun log(message: String, throwable: Throwable?) {
        if (throwable == null) {
            AdsLogger.ADAPTER.info { message }
        } else {
            AdsLogger.ADAPTER.error(throwable) { message }
        }
    }

    /**
     * The activator is kept either way, so if the flag is still false, the coroutine in
     * initializeDependencies invokes this stored one later.
     */
    override fun setImpressionListeningActivator(onActivate: () -> Unit) {
        impressionListener = onActivate

        if (impressionListeningReady.get()) {
            onActivate.invoke()
        }
    }


    override fun setAgeRestrictedUser(value: Boolean) {
        MediationSettings.isAgeRestrictedUser = value
    }

    override fun setConsent(value: Boolean) {
        MediationSettings.tcfGdprApplies = value
    }

    override fun setConsentString(consentString: String) {
        MediationSettings.consentString = consentString
    }

    override fun setDoNotSell(doNotSell: Boolean) {
        // The two values differ only in their third character, which is picked by doNotSell.
        MediationSettings.usPrivacyConsentString = if (doNotSell) "1YY-" else "1YN-"
    }

    override fun trackRevenue(eventName: String, value: Double, params: Map<String, Any?>) {
        // Checks the SDK's own flag, which is separate from the initialized flag that controls
        // dependency injection.
        if (!isInitialized) {
            AdsLogger.CORE.info { skippedTrackEventMessage() }
            return
        }

        // Locking the session manager keeps concurrent revenue calls from interleaving the
        // read-modify-write of the session counters.
        synchronized(sessionManager) {
            val sessionInfo = sessionManager.session
            sessionInfo.adsShown += 1
            sessionInfo.maxPrice = max(sessionInfo.maxPrice, value)
            val average = sessionInfo.avgPrice
            // This is a pairwise running mean, not a true average: prices 1.0, 2.0 and 3.0 give
            // 1.0, 1.5, then 2.25. A non-positive average counts as no price yet.
            sessionInfo.avgPrice = when {
                average > 0 -> (average + value) / 2
                else -> value
            }
        }

        // Set outside the lock, so concurrent calls may leave either impression as the last one.
        sessionManager.lastAd = ImpressionInfo(value, params)

        // Null values are removed first, so the !! cannot throw; for example, mapOf("a" to 1, "b"
        // to null) is tracked as mapOf("a" to 1).
        eventsTracker.track(AnalyticsEvent(eventName, params.filterValues { it != null }.mapValues { it.value!! }))
    }

    /**
     * Injects the dependencies once the SDK is initialized; until then the callback is queued.
     */
    init {
        // The lambda captures this adapter, so a queued callback still reaches this instance when
        // it runs later.
        val coroutineBlock = { initializeDependencies(this) }

        // The cast requires Braviria.instance to be the AdController; anything else throws
        // ClassCastException during construction.
        val impl = braviria as AdController
        if (impl.initialized.get()) {
            coroutineBlock()
        } else {
            // The flag is checked again under the pendingCallbacks lock, so a flag set after the
            // first check runs the block at once instead of queueing it.
            synchronized(impl.callbacks) {
                if (impl.initialized.get()) {
                    coroutineBlock()
                } else {
                    impl.callbacks.add(coroutineBlock)
                }
            }
        }
    }

    private companion object {
        fun initializeDependencies(adapter: BraviriaMediationAdapter) {
            // Casts to ServiceComponent; any other component type throws ClassCastException here.
            val diComponent = ComponentProvider.getComponent() as ServiceComponent

            adapter.config = diComponent.config.get()
            adapter.eventsTracker = diComponent.eventsTracker.get()
            adapter.sessionManager = diComponent.sessionManager.get()

            // The flag is set before the stored listener is read, inside a coroutine on the
            // adapter's dispatcher.
            adapter.launch { adapter.impressionListeningReady.set(true); adapter.impressionListener?.invoke() }
        }

        private fun skippedTrackEventMessage() =
                "MediationAdapter skipped trackEvent, cause: SDK is not initialized."
    }
}
