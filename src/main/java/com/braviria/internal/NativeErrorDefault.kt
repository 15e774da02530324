/*
 * SourcedEvent fixed to the NATIVE event source, with no other data.
 */
package com.braviria.internal

internal class NativeErrorDefault : SourcedEvent(EventSource.NATIVE)
