/*
 * Each read yields a clock returning milliseconds since boot, excluding deep sleep.
 */
package com.vungle.ads.internal.embeddedbrowser

import android.os.SystemClock

internal val UptimeClock: () -> Long get() = { SystemClock.uptimeMillis() }
