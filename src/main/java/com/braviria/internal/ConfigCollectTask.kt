/*
 * Feeds every config update from the config manager into a ConfigFlowCollector; run suspends while
 * that flow keeps emitting.
 */
package com.braviria.internal

internal class ConfigCollectTask(private val owner: AdController) {
    suspend fun run() {
        val configManager = owner.configManager
        val collector = ConfigFlowCollector(owner)
        configManager.updates.collect(collector)
    }
}
