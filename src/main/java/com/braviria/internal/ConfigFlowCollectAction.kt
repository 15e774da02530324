/*
 * Collects the source's events. Those that pass NativeEventFilter reach an EventFilterState built
 * around the collector.
 */
package com.braviria.internal

internal class ConfigFlowCollectAction(
    private val source: ConfigSource,
    private val collector: VideoJsBridge
) {
    suspend fun run() {
        source.eventFlow.collect(collector = NativeEventFilter(delegate = EventFilterState(collector), filter = collector))
    }
}
