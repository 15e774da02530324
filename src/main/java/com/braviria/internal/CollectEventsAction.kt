package com.braviria.internal

/**
 * Forwards every event of the owner's flow to the banner view.
 */
internal class CollectEventsAction(
    private val owner: AdEventHub,
    private val listener: BannerAdView,
) {

    /**
     * Never returns: collect does not complete, so only cancellation or an exception ends it.
     */
    suspend fun collectEvents(): Nothing {
        val events = owner.renderCrash
        events.collect(RenderCrashCollector(listener))
    }
}
