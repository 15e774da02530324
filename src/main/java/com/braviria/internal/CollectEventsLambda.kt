/*
 * Collects blocked URLs from the web view client and posts each one to the task through
 * UriEventCollector.
 */
package com.braviria.internal

internal class CollectEventsLambda(
  private val source: WebViewClientImpl,
  private val viewModel: AdAssetTask
) {

  suspend operator fun invoke() {
    source.blockedUrl.collect(UriEventCollector(viewModel))
  }
}
