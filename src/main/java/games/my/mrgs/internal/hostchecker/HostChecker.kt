/*
 * Checks HTTP or HTTPS URLs with HEAD requests and reports which ones answered and how fast. check
 * launches one coroutine that runs checkHost for every host, at most eight at a time. It then
 * splits the outcomes into reachable hosts sorted by response time and unreachable hosts carrying
 * an MRGSError with a negative code. The callback runs once, on callbackDispatcher.
 */
package games.my.mrgs.internal.hostchecker

import android.util.Log
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSHostChecker
import games.my.mrgs.utils.optional.Consumer
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.coroutines.*
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * The default scope uses a SupervisorJob, so one failed launch does not cancel the scope for later
 * checks.
 */
class HostChecker(
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineName("MRGSHostChecker")
    ),
    private val callbackDispatcher: CoroutineDispatcher = Dispatchers.Main
) : MRGSHostChecker() {

    private sealed class HostCheckOutcome {
        class ReachableOutcome(val info: MRGSHostChecker.HostInfo) : HostCheckOutcome()
        class UnreachableOutcome(val info: MRGSHostChecker.UnreachableHostInfo) : HostCheckOutcome()
    }

    override fun check(hosts: List<String>, callback: Consumer<HostCheckResult>) {
        check(
            hosts = hosts,
            config = HostCheckConfig.newBuilder().build(),
            callback = callback
        )
    }

    override fun check(
        hosts: List<String>,
        config: HostCheckConfig,
        callback: Consumer<HostCheckResult>
    ) {
        // Throws IllegalArgumentException on the caller's thread for an empty list; blank or
        // malformed entries are not rejected here but are reported as unreachable.
        require(hosts.isNotEmpty()) { "hosts must not be empty" }
        val input = hosts.toList()
        scope.launch(Dispatchers.IO) {
            // A new semaphore is made for each call, so the limit of eight applies within one
            // check, not across concurrent calls.
            val concurrencyLimit = Semaphore(MAX_PARALLEL_CHECKS)
            val outcomes = input.map { host ->
                async {
                    concurrencyLimit.withPermit {
                        checkHost(host, config)
                    }
                }
            }.awaitAll()
            // Sorted ascending, so the fastest host comes first and becomes the best host.
            val reachableHosts = outcomes
                .filterIsInstance<HostCheckOutcome.ReachableOutcome>()
                .map { outcome -> outcome.info }
                .sortedBy { hostInfo -> hostInfo.responseTimeMs }
            val unreachableHosts = outcomes
                .filterIsInstance<HostCheckOutcome.UnreachableOutcome>()
                .map { outcome -> outcome.info }
            withContext(callbackDispatcher) {
                try {
                    callback.accept(HostCheckResultImpl(reachableHosts, unreachableHosts))
                } catch (e: Exception) {
                    Log.e("MRGSHostChecker", "MRGSHostChecker#check consumer threw exception (ignore it): ", e)
                }
            }
        }
    }

    private suspend fun checkHost(host: String, config: HostCheckConfig): HostCheckOutcome {
        val hostUrl = try {
            parseHostUrl(host)
        } catch (e: Exception) {
            return unreachableOutcome(host, -1, describeError(e))
        }
        // A retryCount of 2 gives 3 attempts, and the delay is skipped before the first attempt.
        val attempts = config.retryCount + 1
        var lastError: Exception? = null
        // repeat is inline, so the return below exits checkHost on the first successful attempt.
        repeat(attempts) { attemptIndex ->
            if (attemptIndex > 0 && config.retryDelayMs > 0L) {
                delay(config.retryDelayMs)
            }
            var connection: HttpURLConnection? = null
            try {
                connection = (hostUrl.openConnection() as HttpURLConnection).apply {
                    requestMethod = "HEAD"
                    connectTimeout = config.connectTimeoutMs.toInt()
                    readTimeout = config.readTimeoutMs.toInt()
                    // Redirects aren't followed, so a 3xx response counts as reachable with that
                    // status code.
                    instanceFollowRedirects = false
                    useCaches = false
                }
                // Timing starts after setup; connecting and sending the request both happen inside
                // the responseCode call.
                val startedAt = System.nanoTime()
                val responseCode = connection.responseCode
                // responseCode is -1 when the reply isn't valid HTTP; this is treated as a failure
                // so it can be retried.
                if (responseCode < 0) {
                    throw IOException("Server returned no HTTP response")
                }
                val elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt)
                return HostCheckOutcome.ReachableOutcome(
                    HostInfoImpl(
                        host = host,
                        responseTimeMs = elapsedMs,
                        httpStatusCode = responseCode
                    )
                )
            } catch (e: Exception) {
                lastError = e
            } finally {
                connection?.disconnect()
            }
        }
        val mrgsCode = classifyException(lastError)
        return unreachableOutcome(host, mrgsCode, describeError(lastError))
    }

    // Maps the first recognised exception in the cause chain to a negative error code.
    private fun classifyException(e: Exception?): Int {
        var cause: Throwable? = e
        while (cause != null) {
            // Order matters: the three socket-level types and SSLException are all IOExceptions,
            // so they must be tested before the IOException case; -7 means nothing matched, for
            // example an IllegalArgumentException.
            when (cause) {
                is UnknownHostException -> return -2
                is SocketTimeoutException -> return -3
                is ConnectException -> return -4
                is SSLException -> return -5
                is IOException -> return -6
            }
            cause = cause.cause
        }
        return -7
    }

    private fun describeError(e: Throwable?): String {
        if (e == null) return "Unknown host check error"
        // Falls back to the class name, such as "SocketTimeoutException", when the message is null
        // or empty.
        return e.message?.takeIf { it.isNotEmpty() } ?: e.javaClass.simpleName
    }

    private fun unreachableOutcome(
        host: String,
        errorCode: Int,
        errorMessage: String
    ): HostCheckOutcome = HostCheckOutcome.UnreachableOutcome(
        UnreachableHostInfoImpl(
            host,
            MRGSError(errorCode, errorMessage)
        )
    )

    private fun parseHostUrl(host: String): URL {
        require(host.isNotBlank()) { "host must not be empty" }
        // URI.create throws IllegalArgumentException on malformed input, and checkHost maps that
        // to code -1.
        val uri = URI.create(host.trim())
        require(
            "http".equals(uri.scheme, ignoreCase = true) ||
                "https".equals(uri.scheme, ignoreCase = true)
        ) { "Host URL must use HTTP or HTTPS: $host" }
        require(uri.host != null) { "Invalid host URL: $host" }
        return uri.toURL()
    }

    private companion object {
        private const val MAX_PARALLEL_CHECKS = 8
    }
}
