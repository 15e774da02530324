/*
 * Adapts BillingConnector to a function callback, forwarding each billing setup result to
 * onBillingSetupResult.
 */
package com.braviria.internal

internal class BillingSetupCallback(
        private val connector: BillingConnector,
) : Function1<BillingResult2, Unit> {
    override fun invoke(billingResult: BillingResult2) {
        connector.onBillingSetupResult(billingResult)
    }
}
