/*
 * Ads exception with fixed code 10007, a message and an optional cause.
 */
package com.braviria.internal

class OpenException(message: String, e: Exception?) : AdsException(10007, message, e)
