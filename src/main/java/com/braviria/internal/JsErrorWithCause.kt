/*
 * SourcedEvent for the given source that exposes a JsError as a public property.
 */
package com.braviria.internal

internal class JsErrorWithCause(source: AdSourceType, val error: JsError) : SourcedEvent(source)
