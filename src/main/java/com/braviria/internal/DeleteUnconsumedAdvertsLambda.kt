/*
 * Runs repository.fetchPrefetch and logs any Exception instead of passing it to the caller.
 */
package com.braviria.internal

internal class DeleteUnconsumedAdvertsLambda(
  private val manager: AdsCenterScope
) {

  suspend operator fun invoke() {
    try {
      manager.repository.fetchPrefetch()
    } catch (e: Exception) {
      AdsLogger.ADS.log(e) { "Couldn't delete unconsumed adverts" }
    }
  }
}
