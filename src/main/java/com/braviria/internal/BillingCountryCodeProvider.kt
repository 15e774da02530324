/*
 * Gets a country code from Google Play Billing at most once and caches it in memory. A mutex with
 * a second check inside it lets concurrent callers share one request. The connection state is
 * read, and the connection ended, by reflection on BillingClient.
 */
package com.braviria.internal

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.braviria.internal.AdsLogger.CORE
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

internal class BillingCountryCodeProvider(
    context: Context,
) {

    /**
     * If the connector can't be built, the failure is logged and null is kept, so the provider
     * reports "not connected" from then on.
     */
    internal val billingClient = try {
        BillingConnector(context)
    } catch (e: Exception) {
        CORE.log {
            "Couldn't create google billing: $e"
        }
        null
    }

    internal var countryCode: String? = null
    private val mutex = Mutex()

    private fun isBillingConnected(): Boolean = billingClient?.let { billingClient ->
        // The connection state is only queried when the response code is neither 2 nor 3
        val responseOK =
            billingClient.responseCode != 2 &&
                    billingClient.responseCode != 3

        // A state code missing from byCode maps to null, which is not CLOSED, so an unknown state
        // counts as connected.
        responseOK && billingClient.billingClient
            .let { client ->
                BillingClient::class.java.getMethod("getConnectionState").invoke(client) as Int
            }
            .let(ConnectionState.byCode::get) != ConnectionState.CLOSED

    } ?: false

    private fun endBillingConnection() {
        billingClient?.apply {
            runCatching {
                billingClient.let { client ->
                    BillingClient::class.java.getMethod("endConnection").invoke(client)
                }
            }
        }
    }

    suspend fun fetchCountryCode(): String? {
        countryCode?.let { return it }
        if (!isBillingConnected()) {
            return countryCode
        }
        // The cache and the connection are checked again inside the lock, because another caller
        // may have finished while this one waited.
        mutex.withLock {
            countryCode?.let { return it }

            if (!isBillingConnected()) {
                return countryCode
            }

            // On any exception, including the 5-second timeout, "" is cached. Later calls then
            // return "" from the first check and never retry.
            return try {
                withTimeout(5000L) {
                    CountryCodeTimeoutBlock(this@BillingCountryCodeProvider)()
                }
            } catch (e: Exception) {
                CORE.log {
                    "Couldn't request google billing country code: ${e.stackTraceToString()}"
                }
                countryCode = ""
                ""
            } finally {
                // The billing connection is ended after every attempt, whether it succeeded or
                // failed.
                endBillingConnection()
            }
        }
    }
}
