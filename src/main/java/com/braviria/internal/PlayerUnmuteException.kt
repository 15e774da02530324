/*
 * AdsException with code 10015 and a fixed message, wrapping the given exception.
 */
package com.braviria.internal

internal class PlayerUnmuteException(e: Exception) :
	AdsException(10015, "Couldn't unmute player", e)
