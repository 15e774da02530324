/*
 * One log message together with its timestamp.
 */
package com.braviria.internal

internal data class LogRecord(val timestamp: Long, internal val msg: String)
