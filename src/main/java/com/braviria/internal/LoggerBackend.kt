package com.braviria.internal

import com.braviria.internal.logger.Logger

/** A destination of the SDK's log lines (logcat, the remote log buffer), switched on and off. */
internal abstract class LoggerBackend {
    abstract fun isEnabled(): Boolean

    abstract fun setEnabled(enabled: Boolean)

    abstract fun log(tag: Logger.Tag, level: Logger.Level, message: String, timestamp: Long?)

    abstract fun log(tag: Logger.Tag, message: String, throwable: Throwable?)
}
