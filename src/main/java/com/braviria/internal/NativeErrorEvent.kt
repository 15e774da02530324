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
) {
  /** What the error is about, for the filters that pick errors by kind. */
  var errorCode: ErrorCode? = null
    private set

  constructor(error: AdsException, errorCode: ErrorCode) : this(error, EventSubtype.ERROR) {
    this.errorCode = errorCode
  }
}
