/*
 * Wraps a given exception as its cause in an AdsException that carries a fixed error code and
 * message.
 */
package com.braviria.internal

class VideoResumeException(e: Exception) : AdsException(10012, "Couldn't resume video", e)
