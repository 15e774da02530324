/*
 * Declares the log severity levels and the subsystem tags for classifying messages.
 */
package com.braviria.internal.logger

public interface Logger {

    public enum class Level {
        DEBUG,
        INFO,
        WARNING,
        ERROR,
    }

    public enum class Tag {
        ADS,
        ADAPTER,
        CORE,
        NETWORK,
        EVENT,
    }
}
