package com.braviria.internal

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingConfigResponseListener
import com.android.billingclient.api.GetBillingConfigParams
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/** A Play Billing result read by reflection; without one it stands for an error (code 6). */
internal class BillingResult2(val responseCode: Int = BillingClient.BillingResponseCode.ERROR) {
    constructor(apiResponse: Any) : this(apiResponse.javaClass.getMethod("getResponseCode").invoke(apiResponse) as Int)
}

/** The Play Billing client's connection states, by their codes. */
internal enum class ConnectionState(val code: Int) {
    DISCONNECTED(0), CONNECTING(1), CONNECTED(2), CLOSED(3);

    companion object {
        val byCode: Map<Int, ConnectionState> = entries.associateBy { it.code }
    }
}

/** The answer of getBillingConfigAsync: its result and, on success, the config to read. */
internal class CountryCodeResult(val billingResult: BillingResult2, val result: CountryCodeReader?)

/** Asks the connected billing client for its config and resumes [continuation] with the answer. */
internal class BillingServiceSubscription(
    private val connector: BillingConnector,
    private val continuation: Continuation<CountryCodeResult>,
) : Runnable {
    override fun run() {
        try {
            val paramsBuilder = GetBillingConfigParams::class.java.getMethod("newBuilder").invoke(null)
            val params = paramsBuilder.javaClass.getMethod("build").invoke(paramsBuilder)
            val listener = Proxy.newProxyInstance(
                BillingConfigResponseProxy::class.java.classLoader,
                arrayOf<Class<*>>(BillingConfigResponseListener::class.java),
                BillingConfigResponseProxy(ContinuationResumer(continuation))
            )
            BillingClient::class.java
                .getMethod("getBillingConfigAsync", GetBillingConfigParams::class.java, BillingConfigResponseListener::class.java)
                .invoke(connector.billingClient, params, listener)
        } catch (e: Exception) {
            AdsLogger.CORE.log(e) { "Couldn't request google billing config." }
            continuation.resume(CountryCodeResult(BillingResult2(), null))
        }
    }
}

/** The purchases listener the billing client requires; the SDK reads no purchases. */
internal class PurchaseListener : InvocationHandler {
    override fun invoke(proxy: Any?, method: Method?, args: Array<out Any?>?): Any? = null
}
