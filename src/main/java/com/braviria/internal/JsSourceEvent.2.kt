package com.braviria.internal

/**
 * An ad event from the JS source. It never has a subtype.
 */
@SuppressWarnings("unused")
internal class JsSourceEvent : AdEvent(
  source = AdSourceType.JS,
  subtype = null,
)
