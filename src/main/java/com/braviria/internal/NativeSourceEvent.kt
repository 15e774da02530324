/*
 * A SourcedEvent fixed to AdSourceType.NATIVE that also carries an integer code.
 */
package com.braviria.internal

internal class NativeSourceEvent(
    val code: Int
) : SourcedEvent(AdSourceType.NATIVE)
