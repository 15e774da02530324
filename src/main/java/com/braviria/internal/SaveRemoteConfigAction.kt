package com.braviria.internal

import org.json.JSONObject

internal class SaveRemoteConfigAction(
    private val holder: RemoteConfig,
    private val prefs: RemoteConfigStorage,
) {

    @Suppress("ConvertLambdaToReference")
    suspend operator fun invoke() {
        try {
            // apiHost and apiUrlPrefix are dropped from the cached copy, not from the config in
            // use. Write failures are only logged.
            JSONObject(holder.originalJson.toString()).apply {
                remove("apiHost")
                remove("apiUrlPrefix")
            }.let {
                prefs.prefsProvider.value.edit().putString("remote_config", it.toString()).apply()
            }
        } catch (e: Exception) {
            AdsLogger.CORE.error(e) { "Write remote config to cache failed, cause: " }
        }
    }
}
