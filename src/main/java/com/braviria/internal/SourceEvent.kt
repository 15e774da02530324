/*
 * A SourcedEvent for whichever AdSourceType the caller passes, unlike NativeSourceEvent, which is
 * fixed to NATIVE and carries a code.
 */
package com.braviria.internal

internal class SourceEvent(
    source: AdSourceType
) : SourcedEvent(source)
