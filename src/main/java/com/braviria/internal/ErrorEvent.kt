/*
 * An ad event for the given source that carries an AptError, which may be null.
 */
package com.braviria.internal

import com.braviria.ads.AptError

internal class ErrorEvent(source: AdSourceType, val error: AptError?) :
  AdEvent(source)
