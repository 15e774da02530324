/*
 * Runs ad loading, show and display error reports, cache deletion and loss notifications as
 * fire-and-forget coroutines in one shared scope. Each public method returns at once after
 * launching a job and hands that job this scope, so the job runs on the same context and can reach
 * the shared repository. Results reach the caller only through the load callback.
 */
package com.braviria.internal

import com.braviria.ads.AdRequest
import com.braviria.ads.AptError
import com.braviria.internal.AppUtils.buildAdRequest
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import org.json.JSONObject

/** The ads hub as the ads see it. */
internal typealias AdsCenter = AdsCenterScope

internal class AdsCenterScope(
    val repository: PrefetchManager,
) : CoroutineScope {
    /**
     * SupervisorJob keeps one failed job from cancelling this scope or the other running jobs.
     */
    override val coroutineContext: CoroutineContext =
        SupervisorJob() + CoroutineName("AdsCenter") + CoroutineDispatchers.dispatcher.value

    /** Loads an ad of [adType] into the cache; [callback] gets the ad or the error. */
    fun load(adType: AdType, request: AdRequest?, callback: (AdInfo?, AptError?) -> Unit) {
        // A null request falls back to a default AdRequest, and the ad type's name is added to its
        // additional data.
        val typed = (request ?: AdRequest()).buildAdRequest { additionalData["adType"] = adType.name }
        val listener = AdRequestListener { AdsLogger.ADS.debug { "Advertising ${it.idBid} received for $typed" } }
        // The caller's callback is passed through to AdLoader; this method itself never calls it.
        launch { AdLoader(this@AdsCenterScope, listener, typed, callback).load() }
    }

    fun reportShowError(bid: AdInfo, error: AptError, extras: Extras) {
        launch { NotifyAdViewErrorAction(error, bid, this@AdsCenterScope, extras).execute() }
    }

    fun reportDisplayError(bid: AdInfo, error: AptError, extras: Extras) {
        launch { NotifyAdDisplayErrorJob(error, bid, this@AdsCenterScope, extras).run() }
    }

    fun deleteCache(idBid: String) {
        launch { CacheDeleteLambda(this@AdsCenterScope, idBid)(this) }
    }

    fun notifyLoss(reason: LossReason, idBid: String, lossUrls: List<LossUrlConfig>, serverPayload: JSONObject?) {
        launch { NotifyLossUrlAction(this@AdsCenterScope, reason, idBid, lossUrls, serverPayload).execute() }
    }
}
