/*
 * Holds one retry predicate over a request and its response, run in a retry context; it defaults
 * to retrying server errors.
 */
package games.my.mrgs.internal.api

import retry.RetryContext

class HttpRequestRetry {

    class Configuration {
        lateinit var shouldRetry: RetryContext.(ApiRequest, ApiResponse) -> Boolean

        init {
            // Sets the default so the lateinit predicate is set before any read; each later
            // retryIf call replaces it.
            retryOnServerErrors()
        }

        fun retryIf(block: RetryContext.(ApiRequest, ApiResponse) -> Boolean) {
            shouldRetry = block
        }

        // Retries on any 5xx status code.
        fun retryOnServerErrors() {
            retryIf { _, response ->
                val statusCode = response.statusCode
                // For example, 503 retries, while 499 and 600 do not.
                500 <= statusCode && statusCode < 600
            }
        }
    }
}
