/*
 * Ads exception with fixed code 10013, a fixed pause-failure message and the cause.
 */
package com.braviria.internal

class VideoPauseException(e: Exception?) : AdsException(10013, "Couldn't pause video", e)
