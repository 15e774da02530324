package com.braviria.internal

/**
 * An event from the JS source that carries two float values.
 */
internal class JsFloatEvent(
    val width: Float,
    val height: Float
) :
    AdEvent(AdSourceType.JS) {
    constructor(width: Int, height: Int) : this(width.toFloat(), height.toFloat())
}
