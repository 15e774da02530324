/*
 * Error raised when presenting an ad fails, with code 10009 and an optional cause.
 */
package com.braviria.internal

internal class AdPresentationException(message: String, cause: Throwable?) : AdsException(
    code = 10009,
    message = message,
    cause = cause
)
