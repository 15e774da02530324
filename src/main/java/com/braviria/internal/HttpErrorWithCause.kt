/*
 * ApiError subtype carrying an error code, a message and an ApiErrorCause, all forwarded unchanged
 * to ApiError.
 */
package com.braviria.internal

internal class HttpErrorWithCause(errorCode: Int, message: String, cause: ApiErrorCause) :
    ApiError(errorCode, message, cause)
