/*
 * Ads exception built from a message and optional cause, with 1 as its fixed first argument.
 */
package com.braviria.internal

internal class SdkException(
    message: String,
    cause: Throwable? = null,
) : AdsException(1, message, cause)
