/*
 * Suspends while routing the view model's events through a JS event filter to the bridge.
 */
package com.braviria.internal

internal suspend fun collectEvents(viewModel: BaseAdViewModel, bridge: AptAdJsBridge) {
    viewModel.eventFlow
        .collect(FilteredEventCollector(JsEventFilter(bridge), bridge))
}
