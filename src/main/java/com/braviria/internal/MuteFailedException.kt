/*
 * Ad exception with code 10014 and a fixed mute-failure message wrapping the cause.
 */
package com.braviria.internal

internal class MuteFailedException(cause: Exception) : AdsException(10014, "Couldn't mute player", cause)
