/*
 * Keeps a stored list of network and user watches and polls the CRM token request until each
 * watched network reports a subscription, then hands the new subscriptions to
 * onNetworksSubscribed. addWatch replaces any watch for the same pair and stores the list,
 * restoreAndRun reloads the stored list and starts polling, and run launches the loop that prunes,
 * waits, polls and backs off. The copy-on-write list is shared by callers and the loop, and every
 * change is written back as one JSON array under STORE_KEY. run suspends until its loop ends.
 */
package games.my.mrgs.authentication.crm.internal

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUtils
import games.my.mrgs.authentication.crm.MRGSCRMNetwork
import games.my.mrgs.authentication.crm.internal.api.CrmAuthApi
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Polls the CRM API for the subscription status of watched networks in a background loop.
 */
internal class SubscriptionWatcher(
    private val crmApi: CrmAuthApi,
    private val langProvider: () -> String?,
    private val sezamUserIdProvider: () -> String?,
    private val onNetworksSubscribed: (List<Subscription>) -> Unit,
) {
    companion object {
        /**
         * Cap on the poll wait in seconds; starting from 5 the waits go 5, 10, 20 up to 2560, then
         * 5120 is capped to 3600 for every later round.
         */
        private const val MAX_INTERVAL = 3600L
        private const val STORE_KEY = "games.my.mrgs.auth.crm.subscription_watches"
    }

    /**
     * isCrmNotified is volatile because the poll loop sets it while other threads may read it when
     * saving the list.
     */
    private class SubscriptionWatch(
        val network: MRGSCRMNetwork,
        val userId: String,
        val timestamp: Int,
        val expiresAt: Long,  // epoch seconds, 0 = no expiration
        @Volatile var isCrmNotified: Boolean,
    ) {
        companion object {
            /**
             * network and timestamp throw when absent, and network also throws on an unknown enum
             * name; a missing userId becomes empty, expiresAt 0 and crmNotified false.
             */
            fun fromJson(json: JSONObject): SubscriptionWatch {
                return SubscriptionWatch(
                    network = MRGSCRMNetwork.valueOf(json.getString("network")),
                    userId = json.optString("userId"),
                    timestamp = json.getInt("timestamp"),
                    expiresAt = json.optLong("expiresAt", 0L),
                    isCrmNotified = json.optBoolean("crmNotified", false),
                )
            }
        }

        fun toJson(): JSONObject = JSONObject().apply {
            put("network", network.name)
            put("userId", userId)
            put("timestamp", timestamp)
            put("expiresAt", expiresAt)
            put("crmNotified", isCrmNotified)
        }

        /**
         * Both values are in seconds; with timestamp 1000 and current 87401 the difference 86401
         * exceeds 86400, so the watch has expired.
         */
        fun isExpired(current: Int): Boolean {
            // If timestamp is older than 24h, it's expired
            if (current - timestamp > 24 * 60 * 60) return true
            // Check expiresAt when it is set
            if (expiresAt > 0 && current >= expiresAt) return true
            return false
        }
    }

    /**
     * Copy-on-write lets saveWatches and the poll loop iterate a snapshot while addWatch changes
     * the list.
     */
    private val watches = CopyOnWriteArrayList<SubscriptionWatch>()
    @Volatile
    private var job: Job? = null

    private fun saveWatches() {
        if (watches.isEmpty()) {
            // An empty list stores null instead of an empty array, so restoreAndRun finds nothing
            // to restore.
            MRGSUtils.putString(STORE_KEY, null)
        } else {
            val arr = JSONArray()
            for (w in watches) arr.put(w.toJson())
            MRGSUtils.putString(STORE_KEY, arr.toString())
        }
    }

    suspend fun restoreAndRun() {
        try {
            val stored = MRGSUtils.getString(STORE_KEY, null)
            if (!stored.isNullOrEmpty()) {
                val arr = JSONArray(stored)
                // Loaded entries replace what is in memory; an entry that fails to parse is logged
                // and skipped while the rest are kept.
                watches.clear()
                for (i in 0 until arr.length()) {
                    try {
                        watches.add(SubscriptionWatch.fromJson(arr.getJSONObject(i)))
                    } catch (e: Exception) {
                        MRGSLog.error("MRGSCRM couldn't parse subscription watch, cause: ", e)
                    }
                }
            }
            // run suspends here, so this call returns only after polling ends; errors from it are
            // logged like parse errors.
            if (watches.isNotEmpty()) {
                run()
            }
        } catch (e: Exception) {
            MRGSLog.error("MRGSCRM couldn't restore subscription watches, cause: ", e)
        }
    }

    fun addWatch(network: MRGSCRMNetwork, userId: String, expiresAt: Long) {
        // Keeps at most one watch per network and user pair, so re-adding resets its timestamp and
        // notified flag; polling is not started here.
        watches.removeAll { it.network == network && it.userId == userId }
        watches.add(
            SubscriptionWatch(
                network = network,
                userId = userId,
                timestamp = MRGSUtils.currentTimeSeconds(),
                expiresAt = expiresAt,
                isCrmNotified = false,
            )
        )
        saveWatches()
    }

    private suspend fun pollSubscriptions() {
        val lang = langProvider()
        val sezamUserId = sezamUserIdProvider()
        // Poll each unique non-empty user id
        val uniqueUserIds = watches.map { it.userId }.filter { it.isNotEmpty() }.toSet()
        for (userId in uniqueUserIds) {
            // A failure here skips the remaining user ids for this round and is caught in run.
            val subscriptions = crmApi.requestCrmToken(userId, lang, sezamUserId)
            val newSubs = mutableListOf<Subscription>()
            // Only consider watches for this user id
            val userWatches = watches.filter { it.userId == userId }
            for (watch in userWatches) {
                val match = subscriptions.find { it.network == watch.network }
                // The flag is set before the callback so each subscription is reported once and
                // the loop then drops the watch.
                if (!watch.isCrmNotified && match != null && match.subscribedAt > 0) {
                    watch.isCrmNotified = true
                    newSubs.add(Subscription(watch.network, match.subscribedAt))
                }
            }
            if (newSubs.isNotEmpty()) {
                onNetworksSubscribed(newSubs)
            }
        }
    }

    suspend fun run() {
        // Cancels any earlier loop so only one loop started through this instance polls at a time.
        cancelJob()
        if (watches.isEmpty()) return

        coroutineScope {
            job = launch {
                var interval = 5L  // Seconds before the next poll; doubles each round up to MAX_INTERVAL
                while (isActive && watches.isNotEmpty()) {
                    val now = MRGSUtils.currentTimeSeconds()
                    // Pruning before the delay ends the loop at once when nothing is left to
                    // watch.
                    watches.removeAll { it.isExpired(now) || it.isCrmNotified }
                    saveWatches()
                    if (watches.isEmpty()) break

                    delay(TimeUnit.SECONDS.toMillis(interval))

                    try {
                        pollSubscriptions()
                        watches.removeAll { it.isCrmNotified }
                        saveWatches()
                    } catch (e: Exception) {
                        MRGSLog.d("MRGSCRM#run failed, cause: ${e.message}")
                        // Cancellation stops the loop; any other failure keeps polling with the
                        // doubled interval.
                        if (e is CancellationException) return@launch
                    }

                    interval = (interval * 2).coerceAtMost(MAX_INTERVAL)
                }
            }
        }
    }

    fun cancelJob() {
        job?.let {
            if (it.isActive) it.cancel()
        }
        // Clearing the reference lets the next run start a fresh loop.
        job = null
    }
}
