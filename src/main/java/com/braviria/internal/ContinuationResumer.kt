/*
 * Bridges a two-argument billing callback to a suspended coroutine by resuming it with both values
 * wrapped in CountryCodeResult.
 */
package com.braviria.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ContinuationResumer(private val continuation: Continuation<CountryCodeResult> ) :
    Function2<BillingResult2, CountryCodeReader?, Unit> {
    override fun invoke(billingResult: BillingResult2, countryCodeReader: CountryCodeReader?) {
        // A continuation may be resumed only once, so a second invocation throws
        // IllegalStateException.
        continuation.resume(CountryCodeResult(billingResult, countryCodeReader))
    }
}
