/*
 * Collects the banner view's chrome client event flow into the asset task, suspending while
 * collection runs.
 */
package com.braviria.internal

import kotlinx.coroutines.CoroutineScope

internal class ChromeClientCollector(
    private val chromeClient : BannerAdView,
	private val sink : AdAssetTask
) {
	suspend operator fun invoke(scope: CoroutineScope) {
		chromeClient.chromeClient.events.collect(ChromeEventCollector(sink))
	}
}
