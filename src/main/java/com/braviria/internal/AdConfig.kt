package com.braviria.internal

import com.braviria.BraviriaConfig

/**
 * The configuration in force: the host app's [BraviriaConfig], overridden by the server's
 * [remoteConfig] once one is restored or fetched.
 */
internal class AdConfig(private val config: BraviriaConfig) {
    @Volatile
    var remoteConfig: RemoteConfig? = null
    lateinit var debugLogger: LogBuffer

    val debugEnabled: Boolean get() = remoteConfig?.debugEnabled ?: config.debugEnabled
    val apiHost: String get() = remoteConfig?.apiHost ?: config.apiHost
    val apiUrlPrefix: String get() = remoteConfig?.apiUrlPrefix ?: config.apiUrlPrefix
    val baseUrl: String get() = apiHost
    val basePath: String get() = apiUrlPrefix
    val sessionTimeout: Long get() = remoteConfig?.sessionTimeout ?: 30L * 60L * 1000L
    val prefetchTimeout: Long get() = remoteConfig?.prefetchTimeout ?: 24L * 60L * 60L * 1000L
    val eventsTemplateReadyTimeout: Long get() = remoteConfig?.eventsTemplateReadyTimeout ?: 5000L

    fun prefetchIntervalMillis(): Long = prefetchTimeout

    /** How long a banner's page may draw before the banner shows, in ms. */
    fun renderDelay(): Long = 100L
}
