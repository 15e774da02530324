/*
 * Restores a cached RemoteConfig from the "remote_config" preference string. It logs and returns
 * null when the entry is missing or empty. It also logs and returns null when parsing or building
 * the config throws.
 */
package com.braviria.internal

import org.json.JSONObject

internal class RestoreRemoteConfigAction(private val prefsHolder: RemoteConfigStorage) {

     fun invoke(): RemoteConfig? {
        val json: kotlin.String? = prefsHolder.prefsProvider.value.getString("remote_config", null)
        if (json == null || json.length == 0) {
            AdsLogger.CORE.log(RestoreRemoteConfigAction::logSkippedMessage)
            return null
        }
        try {
            val configJson = JSONObject(json)
            // Both keys are dropped before construction, so a config restored from cache never
            // carries apiHost or apiUrlPrefix.
            configJson.remove("apiHost")
            configJson.remove("apiUrlPrefix")
            return RemoteConfig(configJson)
        } catch (exc: kotlin.Exception) {
            AdsLogger.CORE.log(exc, RestoreRemoteConfigAction::logFailedMessage)
        }
        return null
    }

    companion object {
        fun logFailedMessage(): kotlin.String {
            return StringBuilder()
                .append("Restore remote config failed, cause: ")
             .toString()
        }

        fun logSkippedMessage(): kotlin.String {
            return StringBuilder()
                .append("Restore remote config skipped, cause: no cache.")
                .toString()
        }
    }

}
