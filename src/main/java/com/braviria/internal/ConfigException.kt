/*
 * Wraps a configuration failure, with its message and cause, under error code 10005.
 */
package com.braviria.internal

internal class ConfigException(
    message: String,
    cause: Throwable?
) : AdsException(
    code = 10005,
    message = message,
    cause = cause
)
