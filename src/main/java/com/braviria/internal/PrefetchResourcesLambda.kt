/*
 * Runs repository.prefetchIfStale and logs any Exception instead of passing it to the caller.
 */
package com.braviria.internal

internal class PrefetchResourcesLambda(
  private val manager: AdsCenterScope
) {

  suspend operator fun invoke() {
    try {
      manager.repository.prefetchIfStale()
    } catch (e: Exception) {
      AdsLogger.ADS.log(e) { "Couldn't prefetch resources" }
    }
  }
}
