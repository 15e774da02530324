/*
 * Wraps a download failure with its URL; the error code is 0 and the message is taken from the
 * cause.
 */
package com.braviria.internal

internal class DownloadException(val url: String, cause: Exception) : ApiError(
    0,
    cause.message ?: "",
    cause
)
