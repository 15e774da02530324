/*
 * Answers whether My.Games billing can be used in the device's region, along two independent
 * paths. The availability path queues BiConsumer callbacks, lets one server request run at a time
 * under availabilityRequestMutex, caches the returned flag in memory and in SharedPreferences, and
 * delivers one result to every queued consumer on the main thread. If that request fails, the last
 * persisted flag is used instead. The region path returns a RegionResult keyed by the lowercased
 * store and custom country codes, with a single-entry memory cache checked again under
 * regionRequestMutex. Both paths call billingApi.requestInfo and turn its callback into a
 * coroutine resume.
 */
package games.my.mrgs.billing.internal.mygames

import android.content.SharedPreferences
import androidx.core.content.edit
import app.device.DeviceUtils
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.billing.MRGSMyGamesBillingRequestRegionResult
import games.my.mrgs.billing.internal.RegionResult
import games.my.mrgs.internal.api.HttpResponse
import games.my.mrgs.internal.api.exceptions.MRGSHttpException
import games.my.mrgs.internal.store.CountryStoreProvider
import games.my.mrgs.utils.optional.BiConsumer
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class MyGamesAvailabilityManager(
    private val billingApi: PurchaseApiClient,
    private val billingPrefs: SharedPreferences
) {
    /**
     * Stays null until a successful response; once set, isAvailableInCurrentRegion answers from it
     * and sends no further request. A fallback from SharedPreferences does not set it, so after a
     * failure the next call asks the server again.
     */
    private var cachedAvailability: Boolean? = null
    /**
     * Callers waiting for a result, guarded by consumersMutex and emptied by handleResult after
     * delivery.
     */
    private val consumers = mutableListOf<BiConsumer<Boolean, MRGSError?>>()
    private val availabilityRequestMutex = Mutex()
    private val consumersMutex = Mutex()

    suspend fun isAvailableInCurrentRegion(consumer: BiConsumer<Boolean, MRGSError?>) {
        cachedAvailability?.let {
            MRGSLog.d("MyGamesAvailabilityManager Using in-memory cached availability: $it")
            withContext(Dispatchers.Main) {
                consumer.accept(it, null)
            }
            return
        }
        tryRunAvailableRequest(consumer)
    }

    private suspend fun tryRunAvailableRequest(consumer: BiConsumer<Boolean, MRGSError?>) {
        // The consumer is queued before waiting, so whichever request finishes next delivers to
        // it.
        consumersMutex.withLock { consumers.add(consumer) }

        // A request is already running; wait for its lock, since it may already have notified
        // its consumers before the one just added, which is then served below if still queued.
        if (availabilityRequestMutex.isLocked) {
            MRGSLog.d("MyGamesAvailabilityManager Availability request already running, waiting for it")
        }

        availabilityRequestMutex.withLock {
            // An empty queue means a previous holder of the lock already delivered to this
            // consumer, so no request is needed.
            if (consumers.isNotEmpty()) {
                val availability: Boolean? = cachedAvailability
                // A request that finished while this caller waited has already filled the cache,
                // so its result is reused without a new request.
                if (availability !== null) {
                    handleResult(availability, null)
                } else {
                    withContext(Dispatchers.Default) {
                        val countryCode = DeviceUtils.getGoogleCountryCode()

                        // RequestCallback resumes with the raw response and error pair.
                        // Interpreting that pair is left to handleResponse.
                        val (response, error) = suspendCoroutine { continuation: Continuation<Pair<HttpResponse?, Throwable?>> ->
                            billingApi.requestInfo(
                                countryCode,
                                null,
                                RequestCallback(continuation)
                            )
                        }

                        handleResponse(response, error)
                    }
                }
            }
        }
    }

    /**
     * Each non-success case throws, so all failures, including JSON parse errors, reach the single
     * fallback in the catch block.
     */
    private suspend fun handleResponse(response: HttpResponse?, error: Throwable?) {
        try {
            when {
                error != null -> {
                    throw MRGSHttpException(
                        0,
                        error.message ?: "Unknown error"
                    )
                }
                response == null -> {
                    throw MRGSHttpException(
                        0,
                        "Error and Response are null, can't handle result."
                    )
                }
                response.isSuccessful -> {
                    // The body is read as {"response":{"available":<bool>}}. A missing key throws
                    // a JSONException, which falls through to the cache fallback.
                    val availability = JSONObject(response.body!!)
                        .getJSONObject("response")
                        .getBoolean("available")
                    cachedAvailability = availability
                    // Persisted so that later failed requests, even after a restart, can still
                    // answer with the last known flag.
                    billingPrefs.edit {
                        putBoolean("regionAvailability", availability)
                    }
                    handleResult(availability, null)
                }
                else -> {
                    throw MRGSHttpException(
                        response.code,
                        "Couldn't request availability, " +
                                "cause: code -${response.code}, message -  ${response.message}"
                    )
                }
            }
        } catch (exc: Exception) {
            // Check cache
            val cachedAvailability: Boolean? =
                if (billingPrefs.contains("regionAvailability"))
                    billingPrefs.getBoolean("regionAvailability", false)
                else
                    null
            // Worked example: the server returns 503. If true was stored earlier, consumers get
            // (true, null). If nothing was stored, they get (false, MRGSError(503, ...)). A
            // transport error has no response, so its code is 0.
            val exception: MRGSError? =
                if (cachedAvailability == null) {
                    MRGSError(
                        response?.code ?: 0,
                        exc.message
                    )
                } else {
                    null
                }
            handleResult(cachedAvailability == true, exception)
        }
    }

    private suspend fun handleResult(availability: Boolean, error: MRGSError?) {
        MRGSLog.d("MyGamesAvailabilityManager Result available: $availability, error: $error")

        // The lock is held while callbacks run on Main, so a consumer added during delivery waits
        // and is not cleared unserved. Clearing after the loop means each queued consumer is
        // called once.
        consumersMutex.withLock {
            withContext(Dispatchers.Main) {
                consumers.forEach {
                    it.accept(availability, error)
                }
                consumers.clear()
            }
        }
    }

    //region Country detection
    private data class RequestKey(private val countryCode: String?, private val customCountryCode: String?)

    /**
     * Volatile so the lock-free check in requestRegionAvailability sees a result stored by another
     * coroutine.
     */
    @Volatile
    private var cachedRequestResult: Pair<RequestKey, RegionResult>? = null
    private val regionRequestMutex = Mutex()

    /**
     * Only one entry is kept. A different pair of country codes misses here and, on success,
     * replaces the entry.
     */
    private fun getCachedResult(key: RequestKey): MRGSMyGamesBillingRequestRegionResult? = cachedRequestResult?.takeIf { it.first == key }?.second

    suspend fun requestRegionAvailability(customCountryCode: String?): Result<MRGSMyGamesBillingRequestRegionResult> {
        // A failed country lookup is only logged, and the request proceeds with a null store
        // country code.
        val countryInfoResult = CountryStoreProvider.requestCountryCode()
        if (countryInfoResult.isFailure) {
            MRGSLog.d("MRGSMyGamesBilling#requestRegionAvailability couldn't get country code, cause: ${countryInfoResult.exceptionOrNull()}")
        }
        val countryInfo = countryInfoResult.getOrNull()
        // Lowercased so that "US" and "us" share a cache entry. The request itself still sends the
        // codes as given.
        val requestKey = RequestKey(countryInfo?.countryCode?.lowercase(), customCountryCode?.lowercase())
        // Check the memory cache first
        getCachedResult(requestKey)?.let {
            MRGSLog.d("MRGSMyGamesBilling#requestRegionAvailability result from memory: $it")
            return Result.success(it)
        }

        // double check after acquiring lock to prevent many workers requesting before cache availability is set
        regionRequestMutex.withLock {
            getCachedResult(requestKey)?.let {
                MRGSLog.d("MRGSMyGamesBilling#requestRegionAvailability result from memory: $it")
                return Result.success(it)
            }

            // Request new availability
            val result = requestRegionAvailability(countryInfo?.countryCode, customCountryCode)
            if (result.isSuccess) {
                MRGSLog.d("MRGSMyGamesBilling#requestRegionAvailability new result: ${result.getOrNull()}")
                // Only successes are cached, so a failed lookup is retried on the next call.
                cachedRequestResult = requestKey to result.getOrThrow()
            } else {
                MRGSLog.error("MRGSMyGamesBilling#requestRegionAvailability failed, cause: ", result.exceptionOrNull())
            }
            return result
        }
    }

    /**
     * Requests region availability from the billing server.
     * @param countryCode: (optional) Country code of the current store
     * @param customCountryCode: (optional) Custom country code to get availability for
     */
    private suspend fun requestRegionAvailability(countryCode: String?, customCountryCode: String?): Result<RegionResult> {
        // Cancellable: if the caller is cancelled, ResponseCallback sees the continuation inactive
        // and drops the late response.
        return suspendCancellableCoroutine { continuation ->
            // Do request
            billingApi.requestInfo(countryCode, customCountryCode, ResponseCallback(continuation))
        }
    }

    /**
     * Maps the raw callback to a Result: a transport error, a non-2xx code or a malformed body
     * becomes a failure, and the "response" object becomes a RegionResult.
     */
    private class ResponseCallback(
        private val continuation: CancellableContinuation<Result<RegionResult>>
    ) : BiConsumer<HttpResponse?, Throwable?> {
        override fun accept(response: HttpResponse?, error: Throwable?) {
            if (continuation.isActive) {
                if (error != null) {
                    continuation.resume(Result.failure(error))
                    return
                }
                try {
                    // A callback with both values null becomes an IllegalArgumentException failure
                    // instead of crashing the caller.
                    requireNotNull(response)
                    if (!response.isSuccessful) {
                        throw MRGSHttpException(response.code, "Http response error: code -${response.code}, message - ${response.message}")
                    }
                    val jsonResponse = JSONObject(response.body!!).getJSONObject("response")
                    continuation.resume(Result.success(RegionResult(jsonResponse)))
                } catch (exc: Exception) {
                    continuation.resume(Result.failure(exc))
                }
            }
        }
    }

    /**
     * Resumes a non-cancellable continuation with both values unchanged.
     */
    private class RequestCallback(
        private val continuation: Continuation<Pair<HttpResponse?, Throwable?>>
    ) : BiConsumer<HttpResponse?, Throwable?> {
        override fun accept(response: HttpResponse?, error: Throwable?) {
            continuation.resume(Pair(response, error))
        }
    }
    //endregion
}
