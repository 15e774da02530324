/*
 * Tracks the user's Google Play purchase history and keeps it in an encrypted file between
 * sessions. initialize builds the billing client, starts connecting and loads the saved entries
 * into purchaseHistory. getPurchaseHistory queues a query that runs once the connection is up,
 * asking first for one-time products and then for subscriptions. Each answer is merged into
 * purchaseHistory, the merged set is written back to disk, and the caller gets only the entries
 * that were not saved before. Connection state lives in connecting, connected and retryCount, and
 * work asked for before the connection is ready waits in pendingActions.
 */
package games.my.mrgs.internal.payautotracker

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.QueryPurchaseHistoryParams
import games.my.mrgs.CipherUtils
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.ObfuscatedStrings
import org.json.JSONArray
import org.json.JSONException
import utils.BackgroundExecutor
import utils.FileStorage
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

internal class InAppGoogleBillingClientWrapper : BillingClientStateListener {

    /**
     * Mirrors the saved file: restoreHistory fills it, mergeHistoryRecords grows and prunes it,
     * and persistHistory writes all of it out.
     */
    private val purchaseHistory = mutableSetOf<PurchaseHistoryEntry>()

    private var billingClient: BillingClient? = null
    private var clientCreated = false
    private var connecting = false
    /**
     * Atomic because it is set from billing callbacks and read from whichever thread calls
     * getPurchaseHistory.
     */
    private val connected = AtomicBoolean(false)
    private val pendingActions = ConcurrentLinkedQueue<() -> Unit>()
    /**
     * Capped at 2 by startConnection, so at most one automatic reconnect follows a disconnect
     * until getPurchaseHistory resets it.
     */
    private var retryCount = 0

    fun getPurchaseHistory(historyPurchaseResult: (Set<PurchaseHistoryEntry>) -> Unit) {
        // When a caller asks again after the retries ran out and nothing is in progress, the
        // counter goes back to 0 so this request can trigger a fresh connection and one more
        // retry.
        if (!connected.get() && !connecting && retryCount >= 1) {
            retryCount = 0
        }

        // Collects only entries new to purchaseHistory; it is shared by both nested queries and
        // handed to the caller at the end.
        val result = mutableSetOf<PurchaseHistoryEntry>()

        // If the connection never comes up, this action stays queued and the callback is not
        // called.
        runWhenConnected {
            // launch user in-app purchases history
            queryPurchaseHistoryAsync(BillingClient.ProductType.INAPP) { billingInAppResult, inapps ->
                if (billingInAppResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    mergeHistoryRecords(
                        resultSet = result,
                        records = inapps,
                        productType = BillingClient.ProductType.INAPP
                    )
                }

                // launch user subscriptions history
                queryPurchaseHistoryAsync(BillingClient.ProductType.SUBS) { billingSubResult, subs ->
                    if (billingSubResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        mergeHistoryRecords(
                            resultSet = result,
                            records = subs,
                            productType = BillingClient.ProductType.SUBS
                        )
                    }

                    // Saved after both merges so the file holds both product types before the
                    // caller sees the result.
                    persistHistory()
                    historyPurchaseResult(result)
                }
            }
        }
    }

    fun initialize(context: Context) {
        // ClassNotFoundException means the billing library is not on the classpath; then nothing
        // is connected or restored.
        clientCreated = try {
            billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener { _: BillingResult, _: MutableList<Purchase>? ->
                    // no-op
                }
                .build()
            true
        } catch (_: ClassNotFoundException) {
            false
        }
        if (!clientCreated) {
            return
        }

        startConnection()
        restoreHistory()
    }

    private fun startConnection() {
        if (connected.get() || connecting) {
            return
        }

        // Set before handing off to the background thread so a second call made meanwhile returns
        // at the guard above.
        connecting = true
        MRGSLog.d("InAppPurchaseTracker Google Billing startConnection")
        // Example: from 0 the first call makes it 1, the delayed retry makes it 2, and later calls
        // leave it at 2.
        if (retryCount <= 1) {
            retryCount++
        }

        BackgroundExecutor.execute {
            try {
                billingClient?.startConnection(this@InAppGoogleBillingClientWrapper)
            } catch (e: Exception) {
                MRGSLog.d("InAppPurchaseTracker Google Billing connection failed: $e")
                // Clearing both flags lets a later startConnection try again.
                connecting = false
                connected.set(false)
            }
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        connecting = false
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            connected.set(true)
            // Runs the requests that runWhenConnected queued while the connection was being set
            // up.
            runPendingActions()
        } else {
            connected.set(false)
            MRGSLog.d("InAppPurchaseTracker Google Billing client can not connect to billing service: ${billingResult.debugMessage}")
        }
    }

    override fun onBillingServiceDisconnected() {
        connected.set(false)
        connecting = false
        MRGSLog.d("InAppPurchaseTracker Google Billing Service Disconnected")
        // With retryCount 1 (one attempt so far) a retry is posted 3 seconds later on the main
        // thread; at 2 no retry is posted.
        if (retryCount <= 1) {
            Handler(Looper.getMainLooper()).postDelayed({ startConnection() }, 3_000)
        }
    }

    private fun restoreHistory() {
        val fileContent = FileStorage.readBytes(FileStorage.getDirectory() + "savedHistoryPurchases.dat")
        if (fileContent != null) {
            val key = ObfuscatedStrings.show_encript_string(ObfuscatedStrings.encryptKey).toByteArray(
                Charsets.UTF_8
            )
            // Reverses persistHistory: decrypt with the same key, then Base64-decode, then parse
            // the JSON array.
            val decrypted = CipherUtils.decrypt(fileContent, key)
            if (decrypted != null) {
                try {
                    val decoded = Base64.decode(decrypted, Base64.DEFAULT)
                    val json = JSONArray(String(decoded))
                    // An empty saved array leaves whatever is already in memory untouched.
                    if (json.length() == 0) {
                        MRGSLog.d("InAppPurchaseTracker can't restore history purchases: no saved items.")
                        return
                    }
                    if (purchaseHistory.isNotEmpty()) {
                        purchaseHistory.clear()
                    }
                    json.let {
                        for (i in 0 until json.length()) {
                            it[i].toString().let { jsonStr ->
                                try {
                                    // A single malformed entry is logged and skipped; the rest are
                                    // still restored.
                                    purchaseHistory.add(PurchaseHistoryEntry(jsonStr))
                                } catch (ex: JSONException) {
                                    MRGSLog.d("Can't create history purchase from $jsonStr : $ex")
                                }
                            }
                        }
                    }
                    MRGSLog.d("InAppPurchaseTracker restore history purchases size: ${purchaseHistory.size}")
                } catch (ex: IllegalArgumentException) {
                    MRGSLog.d("Decoded data exception: $ex")
                } catch (ex: JSONException) {
                    MRGSLog.d("Decoded data exception: $ex")
                }
            }
        }
    }

    /**
     * Writes the whole purchaseHistory, not only new entries, so each save replaces the file's
     * contents.
     */
    private fun persistHistory() {
        val path = FileStorage.getDirectory() + "savedHistoryPurchases.dat"
        val json = JSONArray()
        purchaseHistory.forEach {
            try {
                // An entry that cannot be turned into JSON is left out of the file and is lost on
                // the next restore.
                json.put(it.toJson())
            } catch (ex: JSONException) {
                MRGSLog.d("InAppPurchaseTracker can't save purchase $it:\n $ex")
            }
        }

        val jsonBytes = json.toString().toByteArray(Charsets.UTF_8)
        // The order JSON, UTF-8, Base64, encrypt must stay the reverse of restoreHistory's steps
        // or saved data will not load.
        val encrypt = Base64.encode(jsonBytes, Base64.DEFAULT)
        val key = ObfuscatedStrings.show_encript_string(ObfuscatedStrings.encryptKey).toByteArray(
            Charsets.UTF_8
        )
        FileStorage.writeBytes(CipherUtils.encrypt(encrypt, key), path)
    }

    private fun queryPurchaseHistoryAsync(
        productType: String,
        listener: PurchaseHistoryResponseListener
    ) {
        val params = QueryPurchaseHistoryParams.newBuilder()
            .setProductType(productType)
            .build()
        // With no client the listener is never called, so the chained query and the caller's
        // callback do not run.
        billingClient?.queryPurchaseHistoryAsync(params, listener)
    }

    /**
     * Keeps at most one saved entry per exact product list: a new record replaces older entries
     * whose skus have the same size and items. Example: a new entry for [a] removes a saved entry
     * for [a] but keeps one for [a, b].
     */
    private fun mergeHistoryRecords(
        resultSet: MutableSet<PurchaseHistoryEntry>,
        records: List<PurchaseHistoryRecord>?,
        productType: String
    ) {
        records?.forEach { record ->
            val entry = PurchaseHistoryEntry(
                historyRecord = record,
                productType = productType
            )
            // check if entry exists in saved history list
            // do not merge if it does
            val isNew = purchaseHistory.add(entry)
            if (isNew) {
                resultSet.add(entry)

                // cleanup old entries with same products as in new entry
                // bonus: clean old empty entries
                val entriesToRemove = mutableListOf<PurchaseHistoryEntry>()
                purchaseHistory.forEach {
                    // The it != entry check stops the new entry from matching itself and removing
                    // itself.
                    if (it != entry && it.skus.size == entry.skus.size && it.skus.containsAll(entry.skus)) {
                        entriesToRemove.add(it)
                    }
                }
                if (entriesToRemove.isNotEmpty()) {
                    purchaseHistory.removeAll(entriesToRemove.toSet())
                }
            }
        }
    }

    private fun runWhenConnected(action: () -> Unit) {
        if (connected.get()) {
            action()
        } else {
            pendingActions.add(action)
            startConnection()
            // Checked again in case setup finished during startConnection; poll hands each queued
            // action out only once, so even if onBillingSetupFinished also drains the queue no
            // action runs twice.
            if (connected.get()) {
                runPendingActions()
            }
        }
    }

    private fun runPendingActions() {
        if (pendingActions.isNotEmpty()) {
            // Drains until poll returns null, so actions queued while draining also run.
            var action = pendingActions.poll()
            while (action != null) {
                action.invoke()
                action = pendingActions.poll()
            }
        }
    }
}
