package com.braviria.internal

/**
 * An ad event from the native source that carries the error. The subtype may be null.
 */
@SuppressWarnings("unused")
internal open class NativeErrorEvent(
  val error: AdsException,
  subtype: EventSubtype?,
) : AdEvent(
  source = AdSourceType.NATIVE,
  subtype = subtype,
)
