/*
 * Runs the age-range request flow shared by platform-specific age gates: an optional compliance
 * check, then a sandbox content-provider query that falls back to the subclass's fetchAgeRange
 * under one timeout, then storing, logging and delivering the result on the main thread. Failures
 * are mapped to MRGSError by exception type and logged as error events. A failure may be replaced
 * by a SKIPPED error when compliance info asks to suppress errors outside the MRGS domain. With
 * the BEFORE remote-config behavior, setUp must run first, because the compliance check needs the
 * project id that AgeGateManager stores.
 */
package games.my.mrgs.age.gate.internal

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.util.Log
import utils.ExceptionUtils
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.MRGSUtils
import games.my.mrgs.age.gate.MRGSAgeGate
import games.my.mrgs.age.gate.MRGSAgeGateConfig
import games.my.mrgs.age.gate.MRGSAgeGateErrors
import games.my.mrgs.age.gate.MRGSAgeGateRemoteConfigBehavior
import games.my.mrgs.age.gate.MRGSAgeRangeResponse
import games.my.mrgs.age.gate.MRGSAgeRangeResponseErrors
import games.my.mrgs.age.gate.internal.exceptions.AgeRangeApiException
import games.my.mrgs.age.gate.internal.exceptions.ApiException
import games.my.mrgs.age.gate.internal.exceptions.MRGSAgeGateException
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.gdpr.internal.ComplianceInfo
import games.my.mrgs.gdpr.internal.GDPR
import games.my.mrgs.internal.utils.requireNotEmpty
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal abstract class BaseAgeGate : MRGSAgeGate() {

    /**
     * Being lazy, the scope reads the abstract logTag on the first request, after subclass
     * properties are initialized. The SupervisorJob keeps one failed launch from cancelling other
     * requests in the same scope.
     */
    private val scope by lazy { createScope() }

    private fun createScope(): CoroutineScope {
        return CoroutineScope(
            SupervisorJob()
                .plus(Dispatchers.Default)
                .plus(CoroutineName(logTag))
        )
    }

    protected abstract val platform: MRGSPlatform
    protected abstract val logTag: String
    protected abstract val errorDomain: String

    /**
     * Config lives in AgeGateManager, so every instance shares it.
     */
    override fun getConfig(): MRGSAgeGateConfig {
        return AgeGateManager.config
    }

    override fun requestAgeRange(
        context: Context,
        callback: BiConsumer<MRGSAgeRangeResponse?, MRGSError?>,
    ) {
        Log.d("MRGService", "[$logTag] #requestAgeRange")

        // Each call launches its own coroutine, so concurrent requests are not merged.
        scope.launch {
            val error: MRGSError
            // Set just before the success callback runs. If that callback throws, the catch block
            // returns early instead of invoking the callback a second time with an error.
            var callbackStarted = false
            try {
                AgeGateManager.logEvent(context, AgeGateEvent.Event0())

                // With BEFORE, compliance is fetched remotely before the request and may cancel
                // it. Otherwise the compliance already known for the context is used.
                val beforeRemoteConfig = config.requestAgeRangeBehavior === MRGSAgeGateRemoteConfigBehavior.BEFORE
                val complianceInfo = requestAgeRangeWithCompliance(context, beforeRemoteConfig)
                if (complianceInfo != null && complianceInfo.skipAgeGate) {
                    // The catch block maps this exception to MRGS_DOMAIN, so the later masking
                    // check does not turn it into another SKIPPED error.
                    throw MRGSAgeGateException(
                        MRGSAgeGateErrors.SKIPPED.code,
                        "requestAgeRange was skipped by compliance info"
                    )
                }

                // A non-positive timeout means no time limit
                val timeoutMillis = when (config.requestAgeRangeTimeoutSeconds > 0) {
                    // For example, 10 seconds becomes 10000 ms. Long.MAX_VALUE makes withTimeout
                    // effectively unbounded.
                    true -> TimeUnit.SECONDS.toMillis(config.requestAgeRangeTimeoutSeconds.toLong())
                    false -> Long.MAX_VALUE
                }

                val response = requestAgeRangeWithTimeout(context, timeoutMillis)
                Log.d("MRGService", "[$logTag]#requestAgeRange response: $response")

                // The legal status is published, logged and saved before the caller is notified.
                MRGSUtils.setLegalStatusJson(response.toLegalStatusJson())

                AgeGateManager.logEvent(
                    context = context,
                    event = toLegalStatusState(response.userLegalStatus),
                )
                AgeGateManager.saveResponse(context, response)

                withContext(Dispatchers.Main) {
                    callbackStarted = true
                    callback.accept(response, null)
                }
                // Returning here skips the error delivery below, which needs error to be assigned.
                return@launch

            } catch (e: Throwable) {
                Log.d("MRGService", "[$logTag]#requestAgeRange failed: ${e.message}", e)
                if (callbackStarted) {
                    return@launch
                }

                val errorCode: Int
                val errorText: String

                // AgeRangeApiException keeps its own code in the subclass domain. ApiException
                // logs its real code but reports UNKNOWN to the caller.
                if (e is AgeRangeApiException) {
                    errorCode = e.code
                    errorText = "[AgeRangeApiException] ${e.message ?: "unknown error"}"

                    AgeGateManager.logEvent(
                        context = context,
                        event = AgeGateEvent.ErrorEvent(errorDomain, errorCode, errorText),
                    )
                    error = MRGSError(errorDomain, errorCode, errorText)

                } else if (e is ApiException) {
                    errorCode = e.code
                    errorText = "[ApiException] ${e.code}, ${e.message ?: "unknown error"}"

                    AgeGateManager.logEvent(
                        context = context,
                        event = AgeGateEvent.ErrorEvent(errorDomain, errorCode, errorText),
                    )
                    error = MRGSError(errorDomain, MRGSAgeRangeResponseErrors.UNKNOWN.code, errorText)

                } else if (e is MRGSAgeGateException) {
                    // This local shadows the errorDomain property, so the logged event carries
                    // MRGS_DOMAIN.
                    val errorDomain = MRGSError.MRGS_DOMAIN
                    errorCode = e.code
                    errorText = e.message ?: "unknown error"

                    AgeGateManager.logEvent(
                        context = context,
                        event = AgeGateEvent.ErrorEvent(errorDomain, errorCode, errorText),
                    )
                    error = MRGSError(errorCode, errorText)

                } else if (e is TimeoutCancellationException) {
                    val timeoutError = MRGSAgeGateErrors.TIMEOUT_ERROR
                    val errorDomain = MRGSError.MRGS_DOMAIN
                    errorCode = timeoutError.code
                    errorText = e.message ?: timeoutError.message

                    AgeGateManager.logEvent(
                        context = context,
                        event = AgeGateEvent.ErrorEvent(errorDomain, errorCode, errorText),
                    )
                    error = MRGSError(errorCode, errorText)

                } else {
                    val unknownResponseError = MRGSAgeRangeResponseErrors.UNKNOWN
                    errorCode = unknownResponseError.code
                    // Uses the root cause's message, since wrapper exceptions often carry little
                    // detail.
                    errorText = "[Other] ${ExceptionUtils.rootCause(e).message ?: "unknown error"}"

                    AgeGateManager.logEvent(
                        context = context,
                        event = AgeGateEvent.ErrorEvent(errorDomain, errorCode, errorText),
                    )
                    error = MRGSError(errorDomain, unknownResponseError.code, errorText)
                }
            }

            // After a failure, compliance is always read with beforeRemoteConfig false, which
            // returns the context's known compliance without a remote check.
            val afterRemoteConfig = false
            val complianceInfo = requestAgeRangeWithCompliance(context, afterRemoteConfig)

            withContext(Dispatchers.Main) {
                // Non-MRGS errors may be masked as SKIPPED when compliance info asks for it
                if (complianceInfo != null &&
                    complianceInfo.skipAgeGateErrors &&
                    error.domain != MRGSError.MRGS_DOMAIN
                ) {
                    // For example, an AgeRangeApiException with code 3 in the subclass domain
                    // becomes a SKIPPED error whose text ends with "original_code: 3". Errors in
                    // MRGS_DOMAIN are passed through unchanged.
                    callback.accept(
                        null,
                        MRGSError(
                            MRGSAgeGateErrors.SKIPPED.code,
                            "requestAgeRange error was suppressed by compliance info." +
                                    " original_code: ${error.errorCode}," +
                                    " original_message: ${error.errorText}"
                        )
                    )

                } else {
                    callback.accept(null, error)
                }
            }
        }
    }

    /**
     * This is the real platform request. It is called only when the sandbox query yields null, and
     * it shares the caller's timeout.
     */
    protected abstract suspend fun fetchAgeRange(context: Context): MRGSAgeRangeResponse

    // Queries the sandbox content provider; returns null when it is not available
    private suspend fun requestSandboxAgeRange(
        context: Context,
    ): MRGSAgeRangeResponse? {
        // Runs on the IO dispatcher because a content-provider query blocks.
        return withContext(Dispatchers.IO) {
            try {
                val platformName = platform.platformName()

                context.queryAgeRageOrException(platform) { val builder = this
                    builder.scheme(ContentResolver.SCHEME_CONTENT)
                    builder.authority("mrgs_app_age_gate_sandbox")
                    builder.path("getUserAgeData")

                    builder.appendQueryParameter("platform", platformName)
                }

            } catch (e: Exception) {
                // On Samsung, errors other than the two Play Store status codes become
                // ApiException, so the caller reports them as UNKNOWN. Those two codes, and all
                // errors on other platforms, keep their code. Any other exception yields null,
                // which falls back to fetchAgeRange.
                if (e is AgeRangeApiException) {
                    if (platform == MRGSPlatform.SAMSUNG &&
                        e.code != ResponseStatus.PLAY_STORE_VERSION_OUTDATED.code &&
                        e.code != ResponseStatus.PLAY_STORE_NOT_FOUND.code) {
                        throw ApiException(e.code, "[SandboxMode] ${e.message}")
                    }

                    throw AgeRangeApiException(e.code, "[SandboxMode] ${e.message}")

                } else if (e is TimeoutCancellationException) {
                    // The timeout is rethrown so that it ends the request instead of falling back
                    // to fetchAgeRange.
                    throw e
                }

                return@withContext null
            }
        }
    }

    private suspend fun requestAgeRangeWithTimeout(
        context: Context,
        timeoutMillis: Long,
    ): MRGSAgeRangeResponse {
        return withTimeout(timeoutMillis) {
            // The sandbox is tried first, and one timeout covers both the sandbox query and the
            // fallback fetch.
            requestSandboxAgeRange(context) ?: fetchAgeRange(context)
        }
    }

    private suspend fun requestAgeRangeWithCompliance(
        context: Context,
        beforeRemoteConfig: Boolean,
    ): ComplianceInfo? {
        // The cast requires the MRGSGDPR instance to be the internal GDPR class; any other type
        // fails with ClassCastException.
        val gdpr = MRGSGDPR.getInstance() as GDPR

        if (!beforeRemoteConfig) {
            return gdpr.getComplianceForContext(context)
        }

        val projectId = AgeGateManager.projectId

        // The BEFORE behavior needs a project id for the remote check, so a missing id fails as
        // INVALID_PARAMS.
        if (projectId.isNullOrEmpty()) {
            throw MRGSAgeGateException(
                MRGSAgeGateErrors.INVALID_PARAMS.code,
                "Invalid condition: MRGSAgeGateConfig#remoteConfig is " +
                        "BEFORE, but MRGSAgeGate#setUp has never been called.")
        }

        // Suspends until checkCompliance invokes its callback. If the callback never fires, the
        // coroutine stays suspended.
        return suspendCoroutine { c ->
            gdpr.checkCompliance(
                context = context,
                projectId = projectId,
                callback = ContinuationConsumer(c),
            )
        }
    }

    /**
     * Each accept resumes the continuation. A second accept would throw IllegalStateException,
     * because a continuation can be resumed only once.
     */
    private class ContinuationConsumer(
        private val continuation: Continuation<ComplianceInfo?>
    ) : Consumer<ComplianceInfo?> {

        override fun accept(complianceInfo: ComplianceInfo?) {
            continuation.resume(complianceInfo)
        }
    }

    override fun setUp(
        context: Context,
        projectId: String,
        projectSecret: String,
    ) {
        // Falls back to the given context when applicationContext is null. The context passed to
        // AgeGateManager.setUp is the application context when one exists.
        val applicationContext = context.applicationContext ?: context

        // Both values are checked before anything reaches AgeGateManager.setUp. The lambdas supply
        // the messages.
        projectId.requireNotEmpty { projectIdError() }
        projectSecret.requireNotEmpty { projectSecretError() }

        AgeGateManager.setUp(applicationContext, projectId, projectSecret)
    }

    private fun projectIdError(): String {
        return "projectId cannot be null or empty"
    }

    private fun projectSecretError(): String {
        return "projectSecret cannot be null or empty"
    }
}
