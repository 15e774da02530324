/*
 * Holds the client and URL used to build one service lazily on the first `getService` call;
 * `initialize` must run before that, and it keeps only the first values.
 */
package com.moloco.sdk.acm.http

import io.ktor.client.HttpClient

internal object AcmHttpConfig {
    private lateinit var httpClient: HttpClient
    private lateinit var apiUrl: String

    private val serviceLazy = lazy(::createRequestConfig)
    fun getService(): j_2 = serviceLazy.value

    fun initialize(httpClient: HttpClient, apiUrl: String) {
        if (!AcmHttpConfig::httpClient.isInitialized) {
            this.httpClient = httpClient
            this.apiUrl = apiUrl
        }
    }

    private fun createRequestConfig(): f_2 = f_2(httpClient, apiUrl)
}
