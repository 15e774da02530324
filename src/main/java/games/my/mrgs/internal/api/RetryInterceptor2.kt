package games.my.mrgs.internal.api

import games.my.mrgs.MRGSUtils
import games.my.mrgs.internal.utils.ThreadUtils

/**
 * Retries a call while the config's predicates allow it, sleeping between attempts and giving each
 * retry fresh MRGS request id headers.
 */
internal class RetryInterceptor2 @JvmOverloads constructor(block: RetryConfig.() -> Unit = {}) : Interceptor {

    private val config: RetryConfig = RetryConfig().also(block)

    /**
     * Updates MRGS specific headers of the request.
     *
     * Added headers:
     * - `mrgs-request-unique-id` -- generates unique id for the current request.
     * - `mrgs-previous-request-identifier` -- previous request unique id, if present.
     * - `mrgs-previous-request-fail-reason` -- previous request failure reason.
     *
     * @param request source request.
     * @param response the response that caused the request retry.
     * @return updated request.
     */
    private fun withRetryHeaders(request: Request, response: HttpResponse): Request {
        // The current id is removed first so the rebuilt request carries a single unique id, and
        // its value becomes the previous identifier.
        val previousHeader = request.headerList().firstOrNull { it.first == "mrgs-request-unique-id" }
        if (previousHeader != null) {
            previousHeader.let(request.headers::remove)
        }

        // For example, a 503 with message "Service Unavailable" gives "code: 503 message: Service
        // Unavailable".
        val failureMessage = buildString {
            append("code: ").append(response.code).append(' ')
            append("message: ").append(response.message)
        }

        return request.newBuilder()
            .addHeader("mrgs-request-unique-id", MRGSUtils.generateRequestId())
            .addHeader("mrgs-previous-request-identifier", if (previousHeader != null) previousHeader.second else "")
            .addHeader("mrgs-previous-request-fail-reason", failureMessage)
            .build()
    }

    /**
     * Updates request headers with MRGS specific parameters.
     *
     * @param request source request.
     * @return updated request.
     */
    private fun withRequestId(request: Request): Request = request.newBuilder()
        .addHeader("mrgs-request-unique-id", MRGSUtils.generateRequestId())
        .build()

    private fun withUserAgent(request: Request): Request = request.newBuilder()
        .addHeader("User-Agent", "MRGSHTTPRequest")
        .build()

    override fun intercept(chain: Interceptor.Chain): HttpResponse {
        // Original request.
        val originRequest = chain.request()

        // Request for intermediate request attempts.
        var attemptRequest = withRequestId(withUserAgent(originRequest))

        // A config attached as the request's tag takes precedence over the interceptor-wide one.
        val requestConfig: RetryConfig = chain.request().tag ?: config
        val maxAttempts: Int = requestConfig.maxAttempts()
        val requestStartTime: Long = System.currentTimeMillis()
        var retryResponse: HttpResponse? = null
        var retryThrowable: Throwable? = null
        var retryNumber = 0
        // retryNumber starts at 0, so up to maxAttempts + 1 calls are made; with maxAttempts 2 the
        // call runs at most three times.
        while (true) {
            try {
                val response: HttpResponse = chain.proceed(attemptRequest)

                // Store response as a last resort for updating retry headers in case any other
                // throwable occurs.
                retryResponse = response

                // Predicates see the original request, not the attempt carrying retry headers.
                if (retryNumber >= maxAttempts || !requestConfig.responseRetryPredicate().invoke(IntHolder(retryNumber), chain.request(), response)) {
                    // Don't retry anymore, return response as it is.
                    return response.newBuilder()
                        .sentRequestAtMillis(requestStartTime)
                        .receivedResponseAtMillis(System.currentTimeMillis())
                        .build()
                }
            } catch (throwable: Throwable) {
                // Kept for the delay function; once stored it stays set for later attempts, even
                // ones that return a response.
                retryThrowable = throwable
                // Do not retry further if the last attempt has failed.
                if (retryNumber >= maxAttempts || !requestConfig.throwableRetryPredicate().invoke(IntHolder(retryNumber), chain.request(), throwable)) {
                    throw throwable
                }
            }

            // Incremented before the delay, so the delay function receives 1 for the first retry.
            retryNumber++

            val delayMillis: Long = requestConfig.delayFunction().invoke(RetryAttempt(chain.request(), retryResponse, retryThrowable), retryNumber).toLong()

            // Block current thread for the requested period of time.
            ThreadUtils.sleepSafe(delayMillis)

            // Headers change only once some attempt has returned a response; after a throwable,
            // the last stored response still supplies the fail reason.
            if (retryResponse != null) {
                attemptRequest = withRetryHeaders(attemptRequest, retryResponse) ?: continue
            }
        }
    }
}
