/*
 * Turns a received HTTP response into a FetchResult or throws a typed exception. For BRAVIRIA
 * requests, sendRequest first reads the body as JSON. It stores the server timestamp (only when
 * positive) and the client time in seconds into shared preferences on the IO dispatcher. It throws
 * HttpErrorWithCause when the body carries an error code, and swallows every other failure of that
 * step. The status check in validateResponse then runs for all sources. toApiException maps
 * arbitrary exceptions onto ApiError types.
 */
package com.braviria.internal

import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.statement.HttpResponse
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.withContext

internal class HttpRequestSender2(val networkStatsProvider: PrefsHolder) {

    /**
     * For BRAVIRIA requests, saves server and client timestamps from the body before the status
     * check; other sources go straight to the status check.
     */
    suspend fun sendRequest(msg: PendingRequest, responseJs: HttpResponse): FetchResult {
        // Read server timestamp from response data
        if (msg.type == RequestSource.BRAVIRIA) {
            try {
                val resultFetchJson: JsonResponse = JsonResponses.fetchJson(FetchResult(responseJs))

                // Save last server timestamp
                val tsLastServer = resultFetchJson.serverTimestamp
                // A zero or negative value leaves the previously stored tsLastServer untouched.
                if (tsLastServer > 0) {
                    withContext(CoroutineDispatchers.io.value) {
                        networkStatsProvider.prefsProvider.value.edit()
                            .putLong("tsLastServer", tsLastServer).apply()
                    }
                }

                // Save client timestamp
                val tsLastClient = System.currentTimeMillis() / 1000
                // Client time is kept in whole seconds, for example 12,345,678 ms gives 12,345. It
                // is written before the error check, so it is recorded even for responses that
                // fail below.
                withContext(CoroutineDispatchers.io.value) {
                    networkStatsProvider.prefsProvider.value.edit()
                        .putLong("tsLastClient", tsLastClient).apply()
                }

                // Check response
                val errorCode = resultFetchJson.errorCode
                val errorDescription = resultFetchJson.errorDescription

                // Integer.MIN_VALUE means no error code was present; any other value, including 0,
                // raises the error.
                if (errorCode != Integer.MIN_VALUE) {
                    val cause = ApiErrorCause(errorDescription, errorCode)
                    throw HttpErrorWithCause(errorCode, errorDescription, cause)
                }
            } catch (e: HttpErrorWithCause) {
                // Rethrown explicitly because the broad Exception clause below would otherwise
                // swallow it; the catch order matters.
                throw e
            } catch (ignore: Exception) {
                // Any other failure here falls through to the status code check
            }
        }

        // Reached for every source, including BRAVIRIA responses whose body parsed without an
        // error code.
        return validateResponse(responseJs)
    }

    companion object {
        fun validateResponse(responseJs: HttpResponse): FetchResult {
            val code: Int = responseJs.status.value
            val message: String = responseJs.status.description

            // Branches are tried top to bottom: 2xx succeeds, then exact client and server codes,
            // then ranges. For example, 304 falls to the last branch and yields "Unknown http
            // response code: 304 ".
            return when {
                code in 200..299 -> FetchResult(responseJs)
                code == HttpURLConnection.HTTP_BAD_REQUEST -> throw BadRequestError()
                code == HttpURLConnection.HTTP_UNAUTHORIZED -> throw UnauthorizedError()
                code == HttpURLConnection.HTTP_FORBIDDEN -> throw ForbiddenError()
                code == HttpURLConnection.HTTP_NOT_FOUND -> throw NotFoundError()
                // For example, 429 throws ErrorWithCode carrying the status description and 429.
                code == 494 || code in 405..499 -> {
                    throw ErrorWithCode(
                        message,
                        code
                    )
                }
                code == HttpURLConnection.HTTP_INTERNAL_ERROR -> throw InternalServerError()
                // For example, 503 throws CodedMessageException with the status description and
                // 503.
                code in 501..599 -> throw CodedMessageException(message, code)
                else -> throw MessageException(
                    StringBuilder()
                        .append("Unknown http response code: ")
                        .append(code)
                        .append(" ")
                        .toString()
                )
            }
        }

        /**
         * An ApiError passes through unchanged. The three timeout kinds are wrapped in
         * CauseWrapperException and DNS failures in UnknownHostApiError. Anything else becomes
         * MessageException, keeping its message and cause.
         */
        fun toApiException(error: Exception): ApiError = when {
            error is ApiError -> error
            error is HttpRequestTimeoutException
                || error is ConnectTimeoutException
                || error is SocketTimeoutException
            -> CauseWrapperException(error)
            error is UnknownHostException -> UnknownHostApiError(error)
            else -> MessageException(error.message, error)
        }
    }
}
