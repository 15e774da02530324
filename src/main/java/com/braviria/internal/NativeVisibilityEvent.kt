/*
 * Native-sourced ad event carrying an enabled flag and an integer value.
 */
package com.braviria.internal

internal class NativeVisibilityEvent(val enabled: Boolean, val value: Int) : AdEvent(EventSource.NATIVE, null)
