/*
 * Supplies one lazily created, process-wide ktor `HttpClient` with the user-agent and timeout
 * plugins installed; `getClient` and `getSharedClient` both return that instance.
 */
package com.moloco.sdk.acm.http

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.UserAgent

object HttpClientFactory {
    fun getSharedClient(): HttpClient = clientLazy.value

    fun getClient(): HttpClient = getSharedClient()

    private val clientLazy = lazy(::createClient)

    private fun createClient(): HttpClient = HttpClient { configureClient() }

    private fun HttpClientConfig<*>.configureClient() {
        install(UserAgent)
        install(HttpTimeout)
    }
}
