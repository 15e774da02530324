/*
 * Builds a billing client purely through reflection and holds work until its setup reports back.
 * The constructor enables pending one-time purchases, attaches a proxy purchases listener and
 * builds the client. connect() starts the connection with a proxy state listener around
 * BillingSetupCallback, whose result reaches onBillingSetupResult, which records the code and
 * drains pendingTasks.
 */
package com.braviria.internal

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.PurchasesUpdatedListener
import java.lang.reflect.Proxy

internal class BillingConnector(ctx: Context) {
    /**
     * Typed as Any because reflective invoke returns Any; the !! in init makes it non-null.
     */
    val billingClient: Any

    /**
     * Last setup response code; stays 0 until onBillingSetupResult runs.
     */
    var responseCode = 0

    /**
     * Work waiting for setup; onBillingSetupResult drains it while synchronized on the list.
     */
    val pendingTasks = arrayListOf<Runnable>()

    init {
        val billingClientNewBuilderMethod =
            BillingClient::class.java.getMethod("newBuilder", Context::class.java)
        val builder = billingClientNewBuilderMethod.invoke(null, ctx)
        val builderClass = builder.javaClass

        val pendingPurchasesParamsClass = PendingPurchasesParams::class.java
        val getPendingPurchasesParamsBuilderMethod =
            pendingPurchasesParamsClass.getMethod("newBuilder")
        val pendingPurchasesParamsBuilder = getPendingPurchasesParamsBuilderMethod.invoke(null)

        val pendingPurchasesParamsBuilderClass = pendingPurchasesParamsBuilder.javaClass
        // One-time products are switched on before build(), so the params given to
        // enablePendingPurchases carry that setting.
        pendingPurchasesParamsBuilderClass.getMethod("enableOneTimeProducts")
            .invoke(pendingPurchasesParamsBuilder)

        val buildPendingPurchasesParamsBuilderMethod =
            pendingPurchasesParamsBuilderClass.getMethod("build")
        val pendingPurchasesParams =
            buildPendingPurchasesParamsBuilderMethod.invoke(pendingPurchasesParamsBuilder)

        val enablePendingPurchasesBuilderMethod = builderClass.getMethod(
            "enablePendingPurchases", pendingPurchasesParamsClass
        )
        enablePendingPurchasesBuilderMethod.invoke(builder, pendingPurchasesParams)

        val purchasesUpdatedListenerClass = PurchasesUpdatedListener::class.java
        // A dynamic proxy implements PurchasesUpdatedListener and routes every call to the
        // PurchaseListener invocation handler.
        val proxy = Proxy.newProxyInstance(
            PurchaseListener::class.java.classLoader,
            arrayOf<Class<*>>(purchasesUpdatedListenerClass),
            PurchaseListener()
        )

        val setPurchasesUpdatedListenerBuilderMethod =
            builderClass.getMethod("setListener", purchasesUpdatedListenerClass)
        setPurchasesUpdatedListenerBuilderMethod.invoke(builder, proxy)

        val buildBuilderMethod = builderClass.getMethod("build")
        billingClient = buildBuilderMethod.invoke(builder)!!
    }

    fun onBillingSetupResult(result: BillingResult2) {
        responseCode = result.responseCode
        // With code 5 and a client still CONNECTING, it returns early and pendingTasks stay queued
        // for a later result.
        if (responseCode == 5) {
            val connectionStateValueMethod = BillingClient::class.java.getMethod("getConnectionState")
            val connectionStateVal =
                connectionStateValueMethod.invoke(billingClient) as Int
            val connectionState = ConnectionState.byCode[connectionStateVal]
            if (connectionState == ConnectionState.CONNECTING) return
        }

        // Tasks run while the lock is held, then the list is cleared so none runs twice.
        synchronized(pendingTasks) {
            for (pendingTask in pendingTasks) pendingTask.run()
            pendingTasks.clear()
        }
    }

    fun connect() {
        try {
            val billingClientStateListenerClazz = BillingClientStateListener::class.java
            val callback = Proxy.newProxyInstance(
                BillingClientStateProxy::class.java.classLoader,
                arrayOf<Class<*>>(billingClientStateListenerClazz),
                BillingClientStateProxy(BillingSetupCallback(this))
            )

            val startConnectionMethod =
                BillingClient::class.java.getMethod(
                    "startConnection",
                    billingClientStateListenerClazz
                )
            startConnectionMethod.invoke(billingClient, callback)
        } catch (e: Throwable) {
            // Any reflective or connection failure is logged and passed on as a default
            // BillingResult2, so pending tasks are flushed as on a normal result.
            AdsLogger.CORE.log(e) { "Couldn't connect to google billing." }
            onBillingSetupResult(BillingResult2())
        }
    }
}
