/*
 * Connects purchase parsers to the core service's upload events. handlers maps an upload name to
 * its parser; registerHandlers adds one listener per name, and when such an upload finishes, the
 * reply is parsed and emitted on CoreDelegates.validatedPurchases.
 */
package app.payments

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.bus.CoreDelegates

class PurchaseRegistry {
    private val handlers = mapOf<String, PurchaseHandler>(
        "payments_android_purchase" to GooglePurchaseHandler()
    )

    fun registerHandlers(core: MRGServiceImpl) {
        handlers.forEach { (name, handler) ->
            core.addUploadListener(name, object : MRGSTransferManager.UploadCallback {
                override fun uploadFinished(loadData: String?, originalParams: MRGSMap?) {
                    // Empty replies or missing params produce no event.
                    if (loadData.isNullOrEmpty() || originalParams == null) {
                        return
                    }

                    // Comparing against true means a missing or non-Boolean statOnly is treated as
                    // false.
                    if (true == originalParams.getFromPath("POST", "statOnly")) {
                        try {
                            CoreDelegates.validatedPurchases.tryEmit(handler.parse(loadData, originalParams))
                        } catch (e: Throwable) {
                            MRGSLog.error("MRGSMetricsCenter couldn't handle $name response, cause: ", e)
                        }
                    }
                }

                // Failed uploads emit nothing.
                override fun uploadFailed(params: MRGSMap?, name: String?, response: MRGSMap?) {}
            })
        }


    }
}
