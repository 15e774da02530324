package com.braviria.internal

/**
 * JS-sourced. DEFAULT maps to unspecified, which leaves the choice to the system.
 */
internal class OrientationEvent(val orientation: Orientation) : AdEvent(AdSourceType.JS)
