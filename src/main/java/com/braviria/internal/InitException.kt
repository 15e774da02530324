/*
 * Wraps an initialization failure, with its message and cause, under error code 10006.
 */
package com.braviria.internal

internal class InitException(
    message: String,
    cause: Throwable?
) : AdsException(
    code = 10006,
    message = message,
    cause = cause
)
