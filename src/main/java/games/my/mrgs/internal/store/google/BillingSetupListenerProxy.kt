/*
 * Proxy handler for the library's setup listener. onBillingSetupFinished with a result argument is
 * wrapped and passed to the lambda, every other callback is ignored, and failures are logged
 * instead of being thrown back to the caller.
 */
package games.my.mrgs.internal.store.google

import games.my.mrgs.MRGSLog
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

internal class BillingSetupListenerProxy(private val listener: (BillingResult) -> Unit) : InvocationHandler {

    override fun invoke(proxy: Any?, method: Method?, args: Array<out Any>?): Any {
        val methodName: String = method?.name ?: return Unit
        when (methodName) {
            "onBillingSetupFinished" -> {
                if (args != null && args.isNotEmpty()) {
                    try {
                        listener(BillingResult(args[0]))
                    } catch (e: Exception) {
                        MRGSLog.error("Couldn't handle BillingClientStateListenerProxy result", e)
                    }
                }
            }
        }
        return Unit
    }
}
