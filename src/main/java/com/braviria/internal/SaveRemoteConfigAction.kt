package com.braviria.internal

internal class SaveRemoteConfigAction(
    private val holder: RemoteConfig,
    private val prefs: PrefsHolder2,
) {

    @Suppress("ConvertLambdaToReference")
    suspend operator fun invoke() {
        try {
            // apiHost and apiUrlPrefix are dropped before caching. Write failures are only logged.
            holder.originalJson.apply {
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
