/*
 * Adapts the LoggerInstance interface onto Logger2: debug calls go to Logger2 debug, while
 * warnings and errors both go to Logger2 error. Each entry is tied to the given object when it is
 * non-null.
 */
package io.bidmachine.rendering.utils

import io.bidmachine.rendering.internal.Logger2
import io.bidmachine.util.log.LoggerInstance

internal class RenderingLogger : LoggerInstance {

    /**
     * The message lambda is invoked only after the enabled check, so disabled logging never builds
     * the string.
     */
    private fun logDebugMessage(`object`: Any?, messageBuilder: () -> String) {
        if (!Logger2.isEnabled()) return
        if (`object` != null) {
            Logger2.debugFor(`object`, messageBuilder())
        } else {
            Logger2.debug(messageBuilder())
        }
    }

    /**
     * Warnings are written at error level; this adapter has no separate warning output.
     */
    override fun logWarning(`object`: Any?, messageBuilder: () -> String) =
        logErrorMessage(`object`, messageBuilder)

    override fun logDebug(`object`: Any?, messageBuilder: () -> String) = logDebugMessage(`object`, messageBuilder)
    override fun logError(`object`: Any?, messageBuilder: () -> String) = logErrorMessage(`object`, messageBuilder)

    private fun logErrorMessage(`object`: Any?, messageBuilder: () -> String) {
        if (!Logger2.isEnabled()) return
        if (`object` != null) {
            Logger2.errorFor(`object`, messageBuilder())
        } else {
            Logger2.error(messageBuilder())
        }
    }
}
