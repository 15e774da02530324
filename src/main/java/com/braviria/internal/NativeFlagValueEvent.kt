package com.braviria.internal

/**
 * A NATIVE-sourced event carrying a flag and an integer value.
 */
internal class NativeFlagValueEvent(
    val flag: Boolean,
    val value: Int,
) : AdEvent(AdSourceType.NATIVE)
