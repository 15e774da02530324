package com.braviria.internal

internal class JsSourceEvent : SourcedEvent(AdSourceType.JS, null)
