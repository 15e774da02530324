/*
 * Stamps each request with a fixed User-Agent and a fresh unique id, then calls proceed in a loop
 * until a response or exception is final under the retry configuration. The configuration attached
 * to the request is used first, else the one built from the constructor block. Between attempts it
 * sleeps for a computed delay and, after a response, gives the next request a new id plus the
 * previous id and status.
 */
package games.my.mrgs.internal.api

import games.my.mrgs.CipherUtils
import util.ThreadUtils

internal class RetryRequestInterceptorV2(
    block: HttpRequestRetry.Configuration.() -> Unit = {}
) : Interceptor {
    private val configuration: HttpRequestRetry.Configuration = HttpRequestRetry.Configuration().apply(block)

    override fun intercept(chain: Interceptor.Chain): Response {
        var req = withUniqueId(withUserAgent(chain.request()))

        // Retry predicates always get the original chain request, not the rewritten req.
        val retryConfig = chain.request().retryConfiguration ?: configuration
        val maxRetries = retryConfig.maxRetries()
        var exception: Throwable? = null
        val startTime = System.currentTimeMillis()
        var response: Response? = null
        var i = 0
        while (true) {
            try {
                response = chain.proceed(req)
                // i counts retries so far, so with maxRetries 2 proceed runs at most three times,
                // and the third result is returned or thrown whatever the predicates say.
                if (i >= maxRetries ||
                    !retryConfig.shouldRetry().invoke(ShouldRetryContext(i), chain.request(), response)
                ) {
                    return response.newBuilder()
                        .sentRequestAtMillis(startTime)
                        .receivedResponseAtMillis(System.currentTimeMillis())
                        .build()
                }
            } catch (e: Throwable) {
                exception = e
                if (i >= maxRetries ||
                    !retryConfig.shouldRetryOnException().invoke(ShouldRetryContext(i), chain.request(), e)
                ) {
                    throw e
                }
            }

            // The delay function gets the already incremented count, so the first wait is computed
            // with 1.
            i++
            ThreadUtils.sleep(
                retryConfig.delayMillis().invoke(RetryDelayContext(chain.request(), response, exception), i)
            )
            response?.let {
                val tmp = withRetryHeaders(req, it)
                if (tmp != null) {
                    req = tmp
                }
            }
        }
    }

    // Replaces the unique id and records the previous id and the failure reason
    private fun withRetryHeaders(request: Request, response: Response): Request {
        // The old id entry is removed from headerList before the builder sets a new one, and if no
        // id was present, the previous-identifier header is sent empty.
        val prevId = request.headers().find { it.first == "mrgs-request-unique-id" }?.let {
            request.headerList.remove(it)
            it.second
        }
        val reasonLog = "code: ${response.code()} message: ${response.message()}"

        return request.newBuilder()
            .header(
                "mrgs-request-unique-id",
                CipherUtils.generateUniqueId()
            )
            .header("mrgs-previous-request-identifier", prevId ?: "")
            .header("mrgs-previous-request-fail-reason", reasonLog)
            .build()
    }

    private fun withUniqueId(request: Request): Request {
        return request.newBuilder()
            .header(
                "mrgs-request-unique-id",
                CipherUtils.generateUniqueId()
            )
            .build()
    }

    private fun withUserAgent(request: Request): Request {
        return request.newBuilder()
            .header(
                "User-Agent",
                "MRGSHTTPRequest"
            )
            .build()
    }
}
