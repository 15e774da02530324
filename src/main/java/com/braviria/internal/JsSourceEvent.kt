package com.braviria.internal

/**
 * An ad event from the JS source. It never has a subtype.
 */
internal class JsSourceEvent(source: AdSourceType = AdSourceType.JS) : SourcedEvent(source)
