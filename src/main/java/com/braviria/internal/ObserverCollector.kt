/*
 * Collects the task's event flow and forwards only JS-sourced events to an AssetEventObserver for
 * the banner, suspending while it collects.
 */
package com.braviria.internal

internal class ObserverCollector(private val target: BannerAdView, private val source: AdAssetTask) {

    suspend fun collectEvents() {
        source.eventFlow
            .collect(JsEventFilter(AssetEventObserver(source, target)))
    }
}
