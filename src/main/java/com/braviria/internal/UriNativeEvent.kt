/*
 * Native-sourced event that holds a Uri and has no event code.
 */
package com.braviria.internal

import android.net.Uri

internal class UriNativeEvent(val url: Uri) : SourcedEvent(source = EventSource.NATIVE, code = null)
