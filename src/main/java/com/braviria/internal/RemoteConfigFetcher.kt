/*
 * Applies and emits any saved remote config first, then requests a fresh one, stores it and emits
 * again. On failure it logs the error and emits the current config only if nothing has been
 * emitted yet, so listeners receive at least one value.
 */
package com.braviria.internal

import io.ktor.client.plugins.expectSuccess
import io.ktor.client.plugins.retry
import io.ktor.client.request.HttpRequestBuilder
import kotlinx.coroutines.withContext

internal class RemoteConfigFetcher(private val outer: ConfigManager) {
  suspend fun fetch() {
    try {
      // import saved config
      withContext(CoroutineDispatchers.background.value) { RestoreRemoteConfigAction(outer.storage).invoke() }?.let {
        outer.config.remoteConfig = it
        outer.updateChannel.emit(outer.config)
      }

      // configureClient makes this throw on failure, which routes into the catch below.
      val response = outer.restClient.send(ConfigRequestFactory.create("config"), ::configureClient)
      val config = RemoteConfig(response.fetch().getJSONObject("config"))
      outer.config.remoteConfig = config
      withContext(CoroutineDispatchers.background.value) { SaveRemoteConfigAction(config, outer.storage)() }
      outer.updateChannel.emit(outer.config)
    } catch (e: Exception) {
      AdsLogger.CORE.log(e) { "Couldn't request remote config" }
      // A non-empty replay cache means a restored or fresh config was already emitted.
      if (!outer.updateChannel.replayCache.isEmpty()) {
        return
      }
      outer.updateChannel.emit(outer.config)
    }
  }

  private fun configureClient(builder: HttpRequestBuilder) {
    // expectSuccess turns non-2xx responses into exceptions, and retry repeats server errors up to
    // 3 times.
    builder.expectSuccess = true
    builder.retry {
      retryOnServerErrors(3)
    }
  }
}
