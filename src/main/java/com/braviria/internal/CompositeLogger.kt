/*
 * Fans each logging call out to a shared list of backends, which starts with an AndroidLogger and
 * grows through addLogger. Every access holds the list's monitor, so additions never race with
 * iteration.
 */
package com.braviria.internal

import com.braviria.internal.logger.Logger

internal object CompositeLogger : LoggerBackend() {

    private val loggers = ArrayList<LoggerBackend>().also {
        it.add(AndroidLogger())
    }

    /**
     * True as soon as any backend reports enabled; false only when all of them are disabled.
     */
    override fun isEnabled(): Boolean {
        synchronized(loggers) {
            for (logger in loggers) {
                if (logger.isEnabled()) return true
            }
        }
        return false
    }

    override fun setEnabled(enabled: Boolean) {
        synchronized(loggers) {
            for (logger in loggers) {
                logger.setEnabled(enabled)
            }
        }
    }

    override fun log(tag: Logger.Tag, level: Logger.Level, message: String, timestamp: Long?) {
        synchronized(loggers) {
            for (logger in loggers) {
                // Disabled backends are skipped on each call, so switching one off does not
                // silence the others.
                if (logger.isEnabled()) logger.log(tag, level, message, timestamp)
            }
        }
    }

    override fun log(tag: Logger.Tag, message: String, throwable: Throwable?) {
        synchronized(loggers) {
            for (logger in loggers) {
                if (logger.isEnabled()) {
                    // Without a throwable, the message is logged at ERROR level through the
                    // level-based overload instead.
                    if (throwable == null) {
                        logger.log(tag, Logger.Level.ERROR, message, null)
                    } else {
                        logger.log(tag, message, throwable)
                    }
                }
            }
        }
    }

    @JvmStatic
    fun addLogger(logger: LogBuffer) {
        synchronized(loggers) { loggers.add(logger) }
    }
}
