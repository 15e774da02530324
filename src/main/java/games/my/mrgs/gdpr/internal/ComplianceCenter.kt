/*
 * Keeps the server's compliance (agreement) info in memory, saves it through a storage object, and
 * records which agreement version, publisher and advertising choice the user accepted.
 * updateCompliance fetches on a private coroutine scope. A mutex lets only one fetch run at a
 * time, and queued callbacks are answered on the main thread once onUpdated stores a result or the
 * fetch fails. After a failure, a background loop retries every 30 seconds until a value is held
 * in memory. setAgreedVersion can arm an auto-accept flag that onUpdated consumes when the next
 * compliance arrives, and getters read memory first, then storage.
 */
package games.my.mrgs.gdpr.internal

import events.EventTracker
import android.content.Context
import android.util.Log
import games.my.mrgs.MRGService
import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement
import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.internal.GdprHashStore
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.ServerTimeDelta
import games.my.mrgs.internal.api.HostSwapInterceptor
import games.my.mrgs.internal.api.HttpClient
import games.my.mrgs.internal.api.RetryInterceptor2
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

private val TAG: String = "MRGSGDPR"

internal class ComplianceCenter(
    private val versionHandler: ComplianceStorage,
    private val eventManager: EventTracker
) {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later updateCompliance
     * calls can still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("MRGSGDPR"))
    /**
     * Callers waiting for a fetch result. Access is always inside synchronized(callbacks), and
     * every flush invokes each callback and then clears the list.
     */
    private val callbacks = mutableListOf<(ComplianceInfo?, Exception?) -> Unit>()
    /**
     * Set by setAgreedVersion when the first agreement ever saved is version 1. onUpdated reads it
     * and resets it at most once per arming.
     */
    private val autoAcceptPending = AtomicBoolean(false)
    /**
     * Serializes fetches in updateCompliance, so a caller that waits here sees any result the
     * previous holder stored.
     */
    private val updateMutex = Mutex()
    private var updateJob: Job? = null

    /**
     * Built once at construction. The cast throws if MRGService.getInstance() is not an
     * MRGServiceImpl.
     */
    private val api = run {
        val hostConfig = (MRGService.getInstance() as MRGServiceImpl).getHostConfig()
        Api(
            hostConfig,
            HttpClient.Builder()
                .connectTimeout(30_000, TimeUnit.MILLISECONDS)
                .readTimeout(30_000, TimeUnit.MILLISECONDS)
                .addInterceptor(RetryInterceptor2())
                .addInterceptor(HostSwapInterceptor())
                .build()
        )
    }

    /**
     * Volatile because onUpdated writes it from background dispatchers while getters may read it
     * from any thread.
     */
    @Volatile
    private var compliance: ComplianceInfo? = null

    private fun startUpdatePolling(
        context: Context,
        projectId: String,
        gdprHash: () -> String?
    ) {
        // Double-checked: a quick test without the lock, repeated inside synchronized(this), so
        // two fetches failing at once start only one polling loop.
        if (compliance != null || updateJob?.isActive == true) {
            return
        }

        synchronized(this) {
            if (compliance != null || updateJob?.isActive == true) {
                return
            }

            updateJob = scope.launch(Dispatchers.IO) {
                Log.d(TAG, "#start compliance polling")
                // The loop's only exit is a non-null in-memory compliance or cancellation. A
                // successful fetch goes through onUpdated, which sets that value.
                do {
                    val currentCompliance = getCachedCompliance()
                    if (currentCompliance != null) {
                        break
                    }

                    try {
                        val newCompliance = api.fetchComplianceInfo(projectId, gdprHash(), true)
                        // Skips storing a result that arrives after the job has been cancelled.
                        if (isActive) {
                            onUpdated(context, projectId, newCompliance)
                        }
                    } catch (e: Exception) {
                        // There is no retry limit. Failed attempts repeat every 30 seconds until
                        // compliance is set or the job is cancelled.
                        delay(30_000)
                    }
                } while (true)
            }
        }
    }

    /**
     * Requests user agreement from server, return immediately if there's cached agreement.
     *
     * @param context App context.
     * @param projectId ID of the project.
     * @param callback Callback to be invoked when agreement is fetched or the request fails.
     */
    fun updateCompliance(
        context: Context,
        projectId: String,
        callback: ((ComplianceInfo?, Exception?) -> Unit)? = null
    ) {
        scope.launch {
            // Fast path: with a value already in memory, this callback alone is answered on the
            // main thread and never queued.
            if (getCachedCompliance() != null) {
                withContext(Dispatchers.Main) {
                    callback?.invoke(getCachedCompliance(), null)
                }
                return@launch
            } else {
                // Otherwise the callback is queued for the next flush. A null callback just
                // triggers the fetch.
                callback?.let {
                    synchronized(callbacks) {
                        callbacks.add(it)
                    }
                }
            }

            updateMutex.withLock {
                // Re-checked after taking the lock, because a fetch by an earlier caller may have
                // finished while this one waited. All queued callbacks are then answered.
                if (getCachedCompliance() != null) {
                    withContext(Dispatchers.Main) {
                        synchronized(callbacks) {
                            callbacks.forEach { it.invoke(getCachedCompliance(), null) }
                            callbacks.clear()
                        }
                    }
                    return@launch
                }

                // A lambda, so each polling attempt reads the current hash rather than the one
                // present at failure time.
                val gdprHash = { GdprHashStore.getGdprHashHolder().orElse(null) }
                try {
                    val newCompliance = api.fetchComplianceInfo(projectId, gdprHash?.invoke())
                    onUpdated(context, projectId, newCompliance)
                } catch (e: Exception) {
                    Log.e(TAG, "#update failed, cause: ${e.message}", e)
                    // Queued callers receive the error right away while polling keeps trying in
                    // the background.
                    startUpdatePolling(context, projectId, gdprHash)
                    withContext(Dispatchers.Main) {
                        synchronized(callbacks) {
                            callbacks.forEach { it.invoke(null, e) }
                            callbacks.clear()
                        }
                    }
                }
            }
        }
    }

    /**
     * Records acceptance only when the current agreement version is above the agreed one. For
     * example, agreed 2 and current 3 saves 3, while agreed 3 and current 3 is skipped. Country
     * falls back to the device locale when no compliance is known.
     */
    fun acceptCurrentAgreement(
        context: Context,
        projectId: String,
        ads: Boolean
    ) {
        if (!hasNewAgreementVersion(context)) {
            Log.d(TAG, "#acceptCurrentAgreement skipped, cause agreement already accepted")
            return
        }
        val version = getAgreementVersion(context)
        val agreements = getStoredCompliance(context)
        val publisher = agreements?.publisher
        val country = agreements?.country ?: Locale.getDefault().country

        setAgreedVersion(context, version, publisher, ads)
        eventManager.trackAgreementAccepted(
            projectId,
            version,
            country,
            ads
        )
    }

    fun getAcceptedAgreement(context: Context): MRGSGDPRAcceptedAgreement? {
        val agreedVersion = getAgreedVersion(context)
        // -1 from storage means nothing has been agreed, so no accepted agreement is reported.
        if (agreedVersion == -1) {
            return null
        }
        val agreedTimestamp = getAgreedTimestamp(context)
        val isAgreementAccepted = isAgreementAccepted(context)
        val agreedPublisher = getAgreedPublisher(context)
        // The argument to orElse is evaluated before the call, so getOrCreateGdprHash runs even
        // when the holder has a value.
        val hash = GdprHashStore.getGdprHashHolder().orElse(GdprHashStore.getOrCreateGdprHash())

        return AcceptedAgreement(
            agreedVersion,
            agreedTimestamp,
            isAgreementAccepted,
            agreedPublisher,
            hash
        )
    }

    fun getAgreedPublisher(context: Context): String {
        return versionHandler.getPublisher(context)
    }

    fun getAgreedVersion(context: Context): Int {
        return versionHandler.getVersion(context)
    }

    fun getAgreement(context: Context): MRGSGDPRAgreement {
        // Falls back to a compliance built from an empty JSONObject when neither memory nor
        // storage has one.
        return ComplianceAgreement(getStoredCompliance(context) ?: ComplianceInfo(JSONObject()))
    }

    fun getAgreedTimestamp(context: Context): Long {
        // Prefers the in-memory compliance and uses stored server values only before any fetch has
        // succeeded.
        return compliance?.agreementTime ?: versionHandler.getServerTime(context)
    }

    fun getAgreementVersion(context: Context): Int {
        return compliance?.agreementVersion ?: versionHandler.getServerVersion(context)
    }

    fun getCachedCompliance(): ComplianceInfo? = compliance

    fun getStoredCompliance(context: Context): ComplianceInfo? = compliance
        ?: versionHandler.getLatestCompliance(context)

    fun hasAgreedVersion(context: Context): Boolean {
        // Any stored version below 1, including the -1 for none, counts as not agreed.
        return getAgreedVersion(context) >= 1
    }

    fun hasNewAgreementVersion(context: Context): Boolean {
        val agreedVersion = getAgreedVersion(context)
        val agreementVersion = getAgreementVersion(context)
        Log.w(TAG, "hasNewAgreementVersion - agreedVersion: $agreedVersion, agreementVersion: $agreementVersion")
        // Strictly greater. For example, agreed -1 and server 1 gives true, while equal versions
        // give false.
        return agreementVersion > agreedVersion
    }

    fun hasNewPublisher(context: Context): Boolean {
        var result = false
        val hasAgreedVersion = hasAgreedVersion(context)
        if (!hasAgreedVersion) {
            Log.d(
                TAG,
                "#hasNewPublisher " +
                        "return false, cause: user has never accepted agreements"
            )
            return result
        }
        val compliance = getStoredCompliance(context)
        if (compliance == null) {
            Log.d(
                TAG,
                "#hasNewPublisher " +
                        "return false, cause: compliance is null."
            )
            return result
        }
        Log.d(TAG, "#hasNewPublisher current compliance: $compliance")
        val agreedVersion = getAgreedVersion(context)
        Log.d(TAG, "#hasNewPublisher agreedVersion: $agreedVersion")
        val agreedPublisher = getAgreedPublisher(context)
        Log.d(TAG, "#hasNewPublisher agreedPublisher: $agreedPublisher")
        // Both conditions are needed, and a user whose agreed version is 1 never gets true. For
        // example, agreed 2, publisherAgreementVersion 3 and a different publisher gives true,
        // while agreed 1 under the same conditions gives false.
        if (compliance.publisherAgreementVersion > agreedVersion && compliance.publisher != agreedPublisher) {
            result = agreedVersion != 1
        }
        Log.d(TAG, "#hasNewPublisher return: $result")
        return result
    }

    fun isAgreementAccepted(context: Context): Boolean {
        return versionHandler.isAdvertisingAccepted(context)
    }

    suspend fun onUpdated(context: Context, projectId: String, newCompliance: ComplianceInfo) {
        // Read before the assignment below, because getAgreementVersion prefers the in-memory
        // compliance and would otherwise return the new version.
        val previousAgreementVersion = getAgreementVersion(context)
        compliance = newCompliance

        Log.d(TAG, "#onUpdated received a new compliance: $compliance")

        // Stops any polling loop, since a value is now held.
        updateJob?.cancel()
        updateJob = null

        // Only a version not older than the previous one is saved. For example, previous 3 and new
        // 2 keeps 3 in storage while memory holds 2.
        if (newCompliance.agreementVersion >= previousAgreementVersion) {
            Log.d(TAG, "Cached a new agreement")
            versionHandler.saveCompliance(context, newCompliance)
        }

        // Re-records the agreement with the server's version, publisher and country, keeping the
        // stored advertising choice, after a first acceptance of version 1. The flag is reset
        // first, so this runs once per arming.
        if (autoAcceptPending.get() && hasAgreedVersion(context)) {
            autoAcceptPending.set(false)
            Log.d(TAG, "First run, auto accept new version: $newCompliance")

            val version = newCompliance.agreementVersion
            val publisher = newCompliance.publisher
            val country = newCompliance.country
            val isAgreementAccepted = isAgreementAccepted(context)

            setAgreedVersion(context, version, publisher, isAgreementAccepted)
            eventManager.trackAgreementAccepted(
                projectId,
                version,
                country,
                isAgreementAccepted
            )
        }

        ServerTimeDelta.getInstance(context).also {
            // Saves the server time only when none is stored (zero or less) and the response has a
            // positive value.
            if (it.getServerTime() <= 0 && newCompliance.serverTimeUnix > 0) {
                it.saveServerTime(newCompliance.serverTimeUnix)
            }
        }


        // Answers every queued caller on the main thread with the newly stored compliance.
        withContext(Dispatchers.Main) {
            synchronized(callbacks) {
                callbacks.forEach { onComplete ->
                    onComplete.invoke(getCachedCompliance(), null)
                }
                callbacks.clear()
            }
        }
    }

    fun clearAgreement(context: Context) {
        versionHandler.clear(context)
    }

    /**
     * Reads the previous agreement before saving, so the first-acceptance check sees the old
     * state. Only a first save of version 1 arms the auto-accept flag.
     */
    fun setAgreedVersion(
        context: Context,
        version: Int,
        publisher: String?,
        isAdvertisingAccepted: Boolean?
    ) {
        val previousAgreement = getAcceptedAgreement(context)
        Log.d(TAG, "#setAgreedVersion previous accepted agreement: ${previousAgreement}")

        if (previousAgreement == null && version == 1) {
            autoAcceptPending.set(true)
        }
        versionHandler.saveAgreement(context, version, publisher, isAdvertisingAccepted)
        Log.d(TAG, "#setAgreedVersion new accepted agreement: ${getAcceptedAgreement(context)}")
    }
}
