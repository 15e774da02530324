package games.my.mrgs.didomi.internal

import io.didomi.sdk.Didomi
import io.didomi.sdk.events.ErrorEvent
import io.didomi.sdk.events.EventListener

/**
 * When enabled, initializes Didomi again after it reported an error.
 */
internal class AutoReInitializer(
    private val didomi: Didomi,
    private val reInitialize: () -> Unit
) : EventListener() {
    @Volatile
    private var enabled = false

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun error(event: ErrorEvent) {
        if (enabled && !didomi.isReady()) {
            reInitialize()
        }
    }
}
