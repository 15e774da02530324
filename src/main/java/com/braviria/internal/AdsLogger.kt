package com.braviria.internal

import com.braviria.internal.logger.Logger

/**
 * The SDK's logging facade, one entry per tag. Messages are built only when some logger of
 * [CompositeLogger] is enabled.
 */
internal enum class AdsLogger(val tag: Logger.Tag) {
    ADS(Logger.Tag.ADS),
    ADAPTER(Logger.Tag.ADAPTER),
    CORE(Logger.Tag.CORE),
    NETWORK(Logger.Tag.NETWORK),
    EVENT(Logger.Tag.EVENT);

    fun debug(message: () -> String) = write(Logger.Level.DEBUG, message)

    fun info(message: () -> String) = write(Logger.Level.INFO, message)

    fun warn(message: () -> String) = write(Logger.Level.WARNING, message)

    fun error(throwable: Throwable? = null, message: () -> String) {
        if (CompositeLogger.isEnabled()) CompositeLogger.log(tag, message(), throwable)
    }

    fun log(message: () -> String) = debug(message)

    fun log(throwable: Throwable?, message: () -> String) =
        if (throwable == null) debug(message) else error(throwable, message)

    private fun write(level: Logger.Level, message: () -> String) {
        if (CompositeLogger.isEnabled()) CompositeLogger.log(tag, level, message(), null)
    }
}
