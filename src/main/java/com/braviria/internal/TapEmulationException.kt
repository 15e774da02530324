/*
 * Wraps an exception raised during tap emulation as an AdsException with code 10023.
 */
package com.braviria.internal

internal class TapEmulationException(e: Exception) :
    AdsException(10023, "Couldn't emulate tap", e)
