/*
 * Collects page-finished values from the web view client into a PageFinishedCollector bound to the
 * JS bridge.
 */
package com.braviria.internal

private class CollectStateLambda(
  private val source: WebViewClientImpl,
  private val target: JsBridge,
) {

  suspend operator fun invoke() {
    source.pageFinished.collect(PageFinishedCollector(target))
  }
}
