package games.my.mrgs.didomi.internal

import games.my.mrgs.didomi.MRGSDidomi
import games.my.mrgs.didomi.MRGSDidomiListener
import io.didomi.sdk.Didomi
import io.didomi.sdk.events.EventListener

/**
 * Registered with Didomi for a listener of the module; hands the module's skip reasons on to it.
 */
internal class DidomiListenerAdapter(
    private val didomi: Didomi,
    private val listener: MRGSDidomiListener
) : EventListener(), MRGSDidomiListener {

    override fun onInitializationSkipped(reason: MRGSDidomi.InitializationSkipReason) {
        listener.onInitializationSkipped(reason)
    }
}
