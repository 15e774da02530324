/*
 * Builds and drives a Play Billing client entirely through reflection, with the library's listener
 * interfaces implemented by dynamic proxies. Requests pass through runWhenReady, which runs them
 * at once when the client is ready and otherwise queues them and starts a connection.
 * onBillingSetupFinished later drains that queue. The latest setup code is kept for
 * isServiceAvailable.
 */
package games.my.mrgs.internal.store.google

import android.content.Context
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingConfigResponseListener
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.PurchasesUpdatedListener
import games.my.mrgs.MRGSLog
import java.lang.reflect.Proxy
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Talks to the Play Billing library through reflection and dynamic proxies.
 */
@Suppress("unused")
internal class BillingClient(private val context: Context) {

    /**
     * Work waiting for a setup result; both the adding and the draining paths synchronize on this
     * list.
     */
    private val pendingRunnables = mutableListOf<Runnable>()
    /**
     * Built during construction, before clientClass below is assigned, so createBillingClient
     * looks up the library class itself; any reflection failure here makes the constructor throw.
     */
    private val billingClient = createBillingClient()
    /**
     * The library's public client type: the built client is of a hidden class, whose methods
     * can't be invoked by reflection from here.
     */
    private val clientClass = com.android.billingclient.api.BillingClient::class.java

    /**
     * Starts as OK so isServiceAvailable reports true before any connection attempt.
     */
    private var responseCode: Int = BillingResponseCode.OK.code

    /**
     * Suspends until the config callback fires and resumes with its result and config; a
     * reflection failure while sending the request resumes with that exception instead. If the
     * client isn't ready, the request waits for the next setup result.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun getBillingConfig(): BillingConfigResult = suspendCoroutine { continuation ->
        runWhenReady(Runnable {
            try {
                val getBillingConfigClass = GetBillingConfigParams::class.java
                val builder = getBillingConfigClass.getMethod("newBuilder").invoke(null)
                val configParams = builder.javaClass.getMethod("build").invoke(builder)

                val responseListenerClass = BillingConfigResponseListener::class.java
                // The proxy forwards onBillingConfigResponse to this lambda, the only path that
                // resumes normally.
                val proxyResponseListener = Proxy.newProxyInstance(
                        BillingConfigResponseListenerProxy::class.java.classLoader,
                        arrayOf(responseListenerClass),
                        BillingConfigResponseListenerProxy { billingResult, billingConfig ->
                            continuation.resume(BillingConfigResult(billingResult, billingConfig))
                        }
                )

                val getBillingConfigAsyncMethod = clientClass.getMethod(
                        "getBillingConfigAsync",
                        getBillingConfigClass,
                        responseListenerClass
                )
                getBillingConfigAsyncMethod.invoke(
                        billingClient,
                        configParams,
                        proxyResponseListener
                )
            } catch (e: Exception) {
                continuation.resumeWithException(e)
            }
        })
    }

    /**
     * GoogleStore calls this after every config request, so the next request goes through
     * runWhenReady's connect path again.
     */
    fun endConnection() {
        val endConnectionMethod = clientClass.getMethod("endConnection")
        endConnectionMethod.invoke(billingClient)
    }

    /**
     * A failed connection recorded with code -1 (SERVICE_DISCONNECTED) still counts as available
     * here, since only codes 2 and 3 are excluded.
     */
    fun isServiceAvailable(): Boolean =
            responseCode != BillingResponseCode.SERVICE_UNAVAILABLE.code
                    && responseCode != BillingResponseCode.BILLING_UNAVAILABLE.code

    /**
     * The trailing !! turns a null build result into an exception that escapes the constructor.
     */
    private fun createBillingClient(): Any {
        val builderClass = com.android.billingclient.api.BillingClient::class.java
        val newBuilderMethod = builderClass.getMethod("newBuilder", Context::class.java)
        val builder = newBuilderMethod.invoke(null, context)

        val builderClazz = builder.javaClass
        val pendingPurchasesParams = PendingPurchasesParams::class.java
        val pendingPurchasesBuilder = pendingPurchasesParams.getMethod("newBuilder").invoke(null)
        val pendingBuilderClazz = pendingPurchasesBuilder.javaClass
        pendingBuilderClazz.getMethod("enableOneTimeProducts").invoke(pendingPurchasesBuilder)
        val builtPendingPurchasesParams = pendingBuilderClazz.getMethod("build").invoke(pendingPurchasesBuilder)
        builderClazz.getMethod("enablePendingPurchases", pendingPurchasesParams).invoke(builder, builtPendingPurchasesParams)

        // Purchase updates are not handled here, so the listener ignores every call.
        val listenerClass = PurchasesUpdatedListener::class.java
        val noOpListener = Proxy.newProxyInstance(
                NoOpInvocationHandler::class.java.classLoader,
                arrayOf(listenerClass),
                NoOpInvocationHandler()
        )
        builderClazz.getMethod("setListener", listenerClass).invoke(builder, noOpListener)

        return builderClazz.getMethod("build").invoke(builder)!!
    }

    /**
     * A reflection failure is fed into onBillingSetupFinished as a result with code -1, so queued
     * work still runs.
     */
    private fun startConnection() {
        try {
            val listenerClass = BillingClientStateListener::class.java
            val proxyListener = Proxy.newProxyInstance(
                    BillingSetupListenerProxy::class.java.classLoader,
                    arrayOf(listenerClass),
                    BillingSetupListenerProxy(this::onBillingSetupFinished)
            )
            val startConnectionMethod = clientClass.getMethod(
                    "startConnection",
                    listenerClass
            )

            startConnectionMethod.invoke(billingClient, proxyListener)
        } catch (t: Throwable) {
            MRGSLog.error("Couldn't connect to google billing.", t)
            val errMessage = "Couldn't connect to google billing."
            onBillingSetupFinished(BillingResult(-1, errMessage))
        }
    }

    /**
     * Otherwise runs and clears all queued work under the queue lock, whatever the code was.
     */
    private fun onBillingSetupFinished(result: BillingResult) {
        responseCode = result.responseCode

        // A developer error while still connecting is not final; keep the queued work for the next result.
        if (result.responseCode == BillingResponseCode.DEVELOPER_ERROR.code && getConnectionState() == ConnectionState.CONNECTING) {
            return
        }

        synchronized(pendingRunnables) {
            pendingRunnables.forEach { runnable -> runnable.run() }
            pendingRunnables.clear()
        }
    }

    /**
     * Queues before connecting because startConnection can call onBillingSetupFinished
     * synchronously on failure, and the runnable must already be in the list then. Each call made
     * while not ready starts its own connection attempt.
     */
    private fun runWhenReady(runnable: Runnable) {
        if (isReady()) {
            runnable.run()
        } else {
            synchronized(pendingRunnables) {
                pendingRunnables.add(runnable)
            }
            startConnection()
        }
    }

    /**
     * Maps the library's integer state by ordinal, so the enum order must match those values; a
     * value outside 0 to 3 throws IndexOutOfBoundsException.
     */
    fun getConnectionState(): ConnectionState {
        val stateValue = clientClass.getMethod("getConnectionState")
                .invoke(billingClient) as Int
        return ConnectionState.entries[stateValue]
    }

    fun isReady(): Boolean =
            clientClass.getMethod("isReady").invoke(billingClient) as Boolean

    enum class ConnectionState {
        DISCONNECTED, CONNECTING, CONNECTED, CLOSED
    }

    enum class BillingResponseCode(val code: Int) {
        SERVICE_TIMEOUT(-3),
        FEATURE_NOT_SUPPORTED(-2),
        SERVICE_DISCONNECTED(-1),
        OK(0),
        USER_CANCELED(1),
        SERVICE_UNAVAILABLE(2),
        BILLING_UNAVAILABLE(3),
        ITEM_UNAVAILABLE(4),
        DEVELOPER_ERROR(5),
        ERROR(6),
        ITEM_ALREADY_OWNED(7),
        ITEM_NOT_OWNED(8),
        NETWORK_ERROR(12)
    }
}
