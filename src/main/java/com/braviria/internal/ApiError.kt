package com.braviria.internal

import java.net.HttpURLConnection
import java.net.UnknownHostException

/** A failed call to the ad server or to a tracking URL: the HTTP or server code and its reason. */
internal open class ApiError(val code: Int, message: String, cause: Throwable? = null) : Exception(message, cause) {
    constructor(message: String, code: Int) : this(code, message, null)
}

/** The error the server reported in a successful HTTP answer. */
internal class ApiErrorCause(description: String, val code: Int) : Exception(description)

internal class BadRequestError : ApiError("Bad request", HttpURLConnection.HTTP_BAD_REQUEST)

internal class UnauthorizedError : ApiError("Unauthorized", HttpURLConnection.HTTP_UNAUTHORIZED)

internal class ForbiddenError : ApiError("Forbidden", HttpURLConnection.HTTP_FORBIDDEN)

internal class NotFoundError : ApiError("Not found", HttpURLConnection.HTTP_NOT_FOUND)

internal class InternalServerError : ApiError("Internal server error", HttpURLConnection.HTTP_INTERNAL_ERROR)

internal class UnknownHostApiError(cause: UnknownHostException) : ApiError(-1, cause.message.orEmpty(), cause)
