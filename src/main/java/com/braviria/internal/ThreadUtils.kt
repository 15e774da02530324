package com.braviria.internal

import android.os.Handler
import android.os.Looper

/** The main thread, where the ad callbacks reach the app. */
internal object ThreadUtils {
    val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

    fun post(block: () -> Unit) {
        handler.post(block)
    }
}

/** Runs [block] on the main thread: now when called there, else posted to it. */
internal fun runOnMain(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else ThreadUtils.post(block)
}
