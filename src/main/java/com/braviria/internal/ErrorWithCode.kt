/*
 * ApiError subtype built from a message and an error code, both passed straight to ApiError.
 */
package com.braviria.internal

internal class ErrorWithCode(message: String, errorCode: Int) :
    ApiError(message, errorCode)
