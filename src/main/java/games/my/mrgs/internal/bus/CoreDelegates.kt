package games.my.mrgs.internal.bus

import games.my.mrgs.internal.bus.data.ConsentStatus
import games.my.mrgs.internal.bus.data.ValidatedPurchase
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Events the core publishes to the modules that collect them.
 */
object CoreDelegates {
    /** Purchases the server has validated; the latest few wait for late collectors. */
    @JvmField
    val validatedPurchases = MutableSharedFlow<ValidatedPurchase>(replay = 0, extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** The consent platform's outcome (finished, not a TCF country, timeout, age restricted). */
    @JvmField
    val consentStatuses = MutableSharedFlow<ConsentStatus>(replay = 1, extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** Push tokens, for the analytics SDK's uninstall measurement. */
    @JvmField
    val uninstallTokens = MutableSharedFlow<String>(replay = 1, extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST)
}
