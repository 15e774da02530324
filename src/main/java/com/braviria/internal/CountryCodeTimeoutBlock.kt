/*
 * Suspends until a BillingServiceSubscription resumes with the billing country code, then stores
 * that code in provider.countryCode and returns it. A ready client runs the subscription at once.
 * Otherwise the subscription is queued and connect is called.
 */
package com.braviria.internal

import com.android.billingclient.api.BillingClient
import kotlinx.coroutines.suspendCancellableCoroutine

internal class CountryCodeTimeoutBlock(
  private val provider: BillingCountryCodeProvider
) {

  suspend operator fun invoke(): String {
    // A null billingClient skips the suspension, so an empty code is stored.
    val info = provider.billingClient?.run {
      suspendCancellableCoroutine<CountryCodeResult> { cont ->
        val serviceResult = BillingServiceSubscription(this, cont)
        // The client is held untyped, so its readiness is queried reflectively.
        val result = BillingClient::class.java.getMethod("isReady").invoke(billingClient) as Boolean

        if (result) {
          serviceResult.run()
        } else {
          // The queue is locked so that adding to it does not race with other access to it.
          synchronized(pendingTasks) {
            pendingTasks.add(serviceResult)
          }
          connect()
        }
      }
    }
    val countryCode = info?.result?.countryCode.orEmpty()
      .also { provider.countryCode = it }

    return countryCode
  }
}
