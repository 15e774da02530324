package games.my.mrgs.internal.payautotracker

import android.content.Context
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.MRGSUsers
import games.my.mrgs.internal.ApiUrlProvider
import games.my.mrgs.internal.EncodedStrings
import games.my.mrgs.internal.UploadQueue
import games.my.mrgs.internal.api.Call
import games.my.mrgs.internal.api.Callback
import games.my.mrgs.internal.api.HttpResponse
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.internal.api.Request
import games.my.mrgs.internal.payautotracker.google.GoogleBillingAdapter
import games.my.mrgs.internal.payautotracker.google.GoogleStorage
import java.io.File
import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tracks the store's purchases without the game reporting them (params' automatic payment
 * tracking). Each time the store adapter hands over the owned purchases, those the server has not
 * validated yet are kept as unsent receipts, sent with their products' details, and marked
 * validated once the server answers for them. A receipt the server did not validate stays kept and
 * goes again with the next batch, also after the store stopped listing it (a consumed purchase).
 */
class InAppPurchaseTracker internal constructor(
    private val tracker: PayAutoTracker,
    private val repository: PurchaseRepository,
    private val url: String,
    private val scope: CoroutineScope,
) : PayAutoTracker.Listener {

    private val mutex = Mutex()

    init {
        tracker.setListener(this)
        scope.launch { repository.prepare() }
    }

    fun start() = tracker.start()

    fun stop() = tracker.stop()

    override fun onPurchases(purchases: List<PurchaseItem>) {
        scope.launch { track(purchases) }
    }

    private suspend fun track(purchases: List<PurchaseItem>) = mutex.withLock {
        val validated = repository.readValidatedReceiptIds().toSet()
        repository.writeUnsentReceipts(purchases.filter { it.id !in validated })
        val unsent = repository.readUnsentReceipts()
        if (unsent.isEmpty()) return@withLock
        val sent = send(tracker.fetchPurchases(unsent))
        MRGSLog.d("MRGSPurchaseTracker sent ${unsent.size} receipts, validated: ${sent.size}")
        repository.addValidatedReceiptIds(sent)
        repository.removeUnsentReceipts(unsent.filter { it.id in sent })
    }

    /**
     * Posts the receipts and answers the ids that the server validated; none when it can't be
     * reached or refuses the batch.
     */
    private suspend fun send(receipts: List<Pair<PurchaseItem, List<JsonConvertible>>>): Set<String> {
        val items = JSONArray()
        for ((item, details) in receipts) {
            items.put(JSONObject()
                .put("id", item.id)
                .put("productType", item.productType.value)
                .put("purchaseToken", item.purchaseToken)
                .putOpt("transactionId", item.transactionId)
                .put("purchaseTime", item.purchaseTime)
                .put("signature", item.signature)
                .put("purchase", item.detailsJson)
                .put("products", JSONArray(details.map { it.toJson() })))
        }
        val body = JSONObject()
            .put("paymentSource", tracker.paymentSource.methodName)
            .putOpt("userId", MRGSUsers.getInstance().currentUserId)
            .put("receipts", items)
        val request = Request.Builder()
            .url(url)
            .post(Request.RequestBody.create(MediaType.APPLICATION_JSON, body.toString()))
            .build()
        val answer = suspendCancellableCoroutine<String?> { cont ->
            UploadQueue.uploadAsync(request, object : Callback {
                override fun onFailure(call: Call, e: IOException) = cont.resume(null)

                override fun onResponse(call: Call, response: HttpResponse) =
                    cont.resume(if (response.isSuccessful) response.body else null)
            })
        }
        val ids = JSONObject(answer ?: return emptySet()).optJSONArray("validated") ?: return emptySet()
        return (0 until ids.length()).map { ids.getString(it) }.toSet()
    }

    companion object {

        /**
         * Null when the platform's store has no tracker: only Google Play's has one.
         */
        @JvmStatic
        fun create(context: Context, appId: String, urls: ApiUrlProvider, platform: MRGSPlatform): InAppPurchaseTracker? {
            if (platform != MRGSPlatform.ANDROID) {
                MRGSLog.warning("MRGSInAppPurchaseTracker: automatic payment tracking is not available for $platform")
                return null
            }
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e ->
                MRGSLog.error("MRGSPurchaseTracker failed: ", e)
            })
            val adapter = GoogleBillingAdapter(context, scope)
            val key = EncodedStrings.decodeString(EncodedStrings.purchaseTrackerKey).toByteArray(Charsets.UTF_8)
            val storage = GoogleStorage(File(context.cacheDir, "mrgs_payautotracker"), key)
            val url = urls.getApiUrl(appId, "payments/autotracking/" + adapter.paymentSource.methodName)
            return InAppPurchaseTracker(adapter, storage, url, scope)
        }
    }
}
