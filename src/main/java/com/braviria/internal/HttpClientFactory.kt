/*
 * Creates the HTTP client on the CIO engine with the retry and timeout plugins installed, plus an
 * AdsFileLoader bound to a fixed ads directory. Per-request retry and timeout blocks, such as
 * those in FileDownloader, rely on these plugins being installed.
 */
package com.braviria.internal

import android.content.res.AssetManager
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpTimeoutConfig
import java.io.File

internal object HttpClientFactory {

    fun createAdManager(
            defaultAdsDir: File,
            eventTracker: EventTracker,
            assetsManger: AssetManager,
            fileLoader: FileDownloader,
    ): AdsFileLoader {
        // The BidId lambda returns defaultAdsDir unchanged each time it is called.
        return AdsFileLoader(BidId { requireFile(defaultAdsDir) }, eventTracker, assetsManger, fileLoader)
    }

    private fun requireFile(file: File): File {
        return file
    }

    fun createHttpClient(): HttpClient =
            HttpClient(CIO) {
                configureHttpClient(this)
            }

    private fun configureHttpClient(client: HttpClientConfig<*>) {
        // Installed with its defaults; a request's own retry block overrides them for that
        // request.
        client.install(HttpRequestRetry)
        client.install(HttpTimeout) {
            configureTimeouts(this)
        }
    }

    private fun configureTimeouts(config: HttpTimeoutConfig) {
        // 30,000 ms (30 s) applies to the request, connect and socket timeouts alike.
        val timeoutMillis = 30_000L
        config.requestTimeoutMillis = timeoutMillis
        config.connectTimeoutMillis = timeoutMillis
        config.socketTimeoutMillis = timeoutMillis
    }
}
