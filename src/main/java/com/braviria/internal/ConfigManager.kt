package com.braviria.internal

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Manages the configuration.
 *
 * @property config The configuration.
 * @property restClient The REST client.
 * @property storage The storage.
 */
internal class ConfigManager(
    private val config: AdConfig,
    private val restClient: HttpRequestSender,
    private val storage: PrefsHolder2
) : CoroutineScope by CoroutineScope(
    SupervisorJob()
        .plus(CoroutineName("ConfigManager"))
        .plus(CoroutineDispatchers.dispatcher)
) {
    // Private mutable shared flow for internal use
    private val updateChannel = MutableSharedFlow<Any>(1, 5)

    // Public shared flow for updates
    val updates: SharedFlow<Any> = updateChannel.asSharedFlow()
}
