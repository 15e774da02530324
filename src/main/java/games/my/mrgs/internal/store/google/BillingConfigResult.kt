/*
 * Pairs a billing result with its config, which is null when the callback gave none.
 */
package games.my.mrgs.internal.store.google

internal class BillingConfigResult(
        val result: BillingResult,
        val config: BillingConfig?
)
