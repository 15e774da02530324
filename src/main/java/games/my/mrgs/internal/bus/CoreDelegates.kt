package games.my.mrgs.internal.bus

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

    /** Firebase push tokens (uninstall measurement); the latest waits for late collectors. */
    @JvmField
    val uninstallTokens = MutableSharedFlow<String>(replay = 1, extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST)
}
