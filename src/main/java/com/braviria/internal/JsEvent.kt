/*
 * Declares an AdEvent subtype whose source is always EventSource.JS.
 */
package com.braviria.internal

internal class JsEvent : AdEvent(EventSource.JS)
