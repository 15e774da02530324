/*
 * Handles reflective proxy calls for onBillingConfigResponse. The first argument becomes a
 * BillingResult2, and the optional second becomes a CountryCodeReader. Both are passed to the
 * listener, and any exception is logged.
 */
package com.braviria.internal

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

internal class BillingConfigResponseProxy(
    private val listener: ContinuationResumer
) : InvocationHandler {

    override fun invoke(proxy: Any?, method: Method?, args: Array<Any>?): Any {
        if (method?.name == "onBillingConfigResponse" && !args.isNullOrEmpty()) {
            try {
                val result = BillingResult2(apiResponse = args[0])
                // A missing second argument gives null. A present one without a usable
                // getCountryCode throws, and the listener is not called.
                val config = args.getOrNull(1)?.let(::CountryCodeReader)
                listener(result, config)
            } catch (throwable: Exception) {
                AdsLogger.CORE.log(throwable) { "Couldn't handle BillingConfigResponseListenerProxy result" }
            }
        }
        return Unit
    }
}
