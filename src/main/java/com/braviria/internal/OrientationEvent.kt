package com.braviria.internal

/**
 * JS-sourced. DEFAULT maps to unspecified, which leaves the choice to the system.
 */
internal class OrientationEvent(source: AdSourceType, val orientation: Orientation) : AdEvent(source)
