/*
 * Native event with code URL, holding the url it was built with.
 */
package com.braviria.internal

internal class NativeUrlRequestEvent(val url: String) : SourcedEvent(source = EventSource.NATIVE, code = EventCode.URL)
