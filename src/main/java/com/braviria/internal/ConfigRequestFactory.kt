package com.braviria.internal

import java.net.URL

/** Who a request goes to: the SDK's server or a URL the server handed out (loss, tracking). */
internal enum class RequestSource { BRAVIRIA, CUSTOM_URL }

internal enum class HttpMethod { GET, POST }

/** Builds the SDK's requests: server calls by path, events, logs and outside URLs. */
internal object ConfigRequestFactory {
    fun create(configName: String): PendingRequest = PendingRequest().apply { path = configName }

    fun event(event: AnalyticsEvent, configure: PendingRequest.() -> Unit): PendingRequest =
        create("event").apply {
            postParams["event"] = mapOf(
                "name" to event.name, "id" to event.id, "time" to event.time, "params" to event.params.orEmpty()
            )
            configure()
        }

    fun url(url: URL, configure: PendingRequest.() -> Unit): PendingRequest = PendingRequest().apply {
        this.url = url
        type = RequestSource.CUSTOM_URL
        method = HttpMethod.GET
        configure()
    }

    fun create(records: List<LogRecord>): PendingRequest = create("log").apply {
        postParams["logs"] = records.map { mapOf("time" to it.timestamp, "message" to it.msg) }
    }
}
