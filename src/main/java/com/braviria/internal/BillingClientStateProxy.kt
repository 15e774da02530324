/*
 * Handles reflective proxy calls. Only onBillingSetupFinished with at least one argument is acted
 * on: the first argument is wrapped in BillingResult2 and given to the listener.
 */
package com.braviria.internal

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

internal class BillingClientStateProxy(
    private val listener: BillingSetupCallback
) : InvocationHandler {

    override fun invoke(proxy: Any?, method: Method?, args: Array<Any>?): Any {
        if (method?.name == "onBillingSetupFinished" && !args.isNullOrEmpty()) {
            try {
                val result = BillingResult2(apiResponse = args[0])
                listener(result)
            } catch (throwable: Exception) {
                // A failure is logged rather than rethrown, so the proxy call still returns Unit.
                AdsLogger.CORE.log(throwable) { "Couldn't handle BillingClientStateListenerProxy result" }
            }
        }
        return Unit
    }
}
