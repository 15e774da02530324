/*
 * Ad exception with error code 10008, a message and an optional cause.
 */
package com.braviria.internal

internal class GenericAdException(message: String, cause: Throwable?) :
    AdsException(10008, message, cause)
