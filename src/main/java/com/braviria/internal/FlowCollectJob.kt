/*
 * Suspends while collecting the client's pageFinished flow into an AdViewUpdateCollector built
 * from the banner view, the replace flag and the asset task.
 */
package com.braviria.internal

internal class FlowCollectJob(
	private val flow: WebViewClientImpl,
	private val collector: BannerAdView,
	private val replaceExisting: Boolean,
	private val target: AdAssetTask,
) {
	suspend fun run() {
		flow.pageFinished.collect(AdViewUpdateCollector(collector, replaceExisting, target))
	}
}
