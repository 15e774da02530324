/*
 * Handles calls on a proxy for the library's config response listener, turning
 * onBillingConfigResponse into a call of the given lambda with a wrapped result and config.
 */
package games.my.mrgs.internal.store.google

import games.my.mrgs.MRGSLog
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

internal class BillingConfigResponseListenerProxy(
        private val listener: (BillingResult, BillingConfig?) -> Unit
) : InvocationHandler {

    override fun invoke(proxy: Any?, method: Method?, args: Array<out Any>?): Any? {
        val methodName: String = method?.name ?: return Unit
        when (methodName) {
            "onBillingConfigResponse" -> {
                // Calls without arguments and all other methods are ignored and return Unit; a
                // missing second argument gives a null config.
                if (args != null && args.isNotEmpty()) {
                    // Failures while wrapping or inside the lambda are logged, not thrown back
                    // into the library.
                    try {
                        val billingResult = BillingResult(args[0])
                        val billingConfig = args.getOrNull(1)?.let {
                            BillingConfig(it)
                        }
                        listener(billingResult, billingConfig)
                    } catch (e: Exception) {
                        MRGSLog.error("Couldn't handle BillingConfigResponseListenerProxy result", e)
                    }
                }
            }
        }
        return Unit
    }
}
