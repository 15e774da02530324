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
    val config: AdConfig,
    val restClient: HttpRequestSender,
    val storage: RemoteConfigStorage
) : CoroutineScope by CoroutineScope(
    SupervisorJob()
        .plus(CoroutineName("ConfigManager"))
        .plus(CoroutineDispatchers.dispatcher.value)
) {
    // Private mutable shared flow for internal use
    val updateChannel = MutableSharedFlow<AdConfig>(1, 5)

    // Public shared flow for updates
    val updates: SharedFlow<AdConfig> = updateChannel.asSharedFlow()
}
