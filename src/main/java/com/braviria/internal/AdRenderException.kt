/*
 * Ads exception with fixed code 10011, a message and an optional cause.
 */
package com.braviria.internal

class AdRenderException(message: String, e: Exception?) : AdsException(10011, message, e)
