/*
 * A dependency factory that builds a new ConfigManager on every get() call. It uses the AdConfig
 * and HttpRequestSender its providers return at that moment, plus a prefs holder.
 */
package com.braviria.internal

import di.Factory
import di.Preconditions
import di.Provider

internal class ConfigRestStorageFactory(
    module: ServiceModule,
    private val config: Provider<AdConfig>,
    private val restClient: Provider<HttpRequestSender>,
    private val storage: SharedPrefsFactory
) : Factory<ConfigManager> {


    override fun get(): ConfigManager {
        // storage is a SharedPrefsFactory, so each call also wraps the prefs in a fresh
        // PrefsHolder.
        return Preconditions.checkNotNull(
            ConfigManager(
                config = config.get(),
                restClient = restClient.get(),
                storage = storage.get()
            )
        )
    }

}
