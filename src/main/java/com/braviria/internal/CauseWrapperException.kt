package com.braviria.internal

/**
 * Wraps an exception as an ApiError. A null cause message becomes an empty string.
 */
internal class CauseWrapperException(cause: Exception) : ApiError(-1, cause.message.orEmpty(), cause)
