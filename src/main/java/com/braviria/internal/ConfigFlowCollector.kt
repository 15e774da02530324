/*
 * Applies each emitted AdConfig to logging: it registers the config's debug logger and turns the
 * controller's remote logger on or off. It starts the logger's timer when remote debug is enabled,
 * otherwise clears pending entries and stops the timer.
 */
package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

internal class ConfigFlowCollector(private val controller: AdController) :
    FlowCollector<AdConfig> {
    override suspend fun emit(value: AdConfig) {
        val controller = controller
        CompositeLogger.addLogger(value.debugLogger)
        val logger = controller.remoteLogger
        // A missing remote config counts as disabled.
        logger.enabled = value.remoteConfig?.debugRemoteEnabled ?: false
        if (logger.enabled == true) {
            logger.timer.start()
        } else {
            // Pending entries are cleared under their own lock.
            synchronized(logger.pending) {
                logger.pending.clear()
            }
            logger.timer.stop()
        }
    }
}
