/*
 * Kotlin builder helpers that attach JSON POST bodies and per-request retry and timeout settings,
 * and build and run a request synchronously.
 */
package games.my.mrgs.internal.api

import org.json.JSONObject

/* Request builder extensions methods. */

internal fun Request.Builder.postJson(type: MediaType?, content: JSONObject): Request.Builder {
    return post(Request.RequestBody.create(type, content.toString()))
}

internal fun Request.Builder.postJson(type: MediaType?, block: JSONObject.() -> Unit): Request.Builder {
    // The block fills a fresh JSONObject, which is serialized with toString as the POST body.
    return post(Request.RequestBody.create(type, JSONObject().apply(block).toString()))
}

internal fun Request.Builder.retryConfiguration(block: RetryConfig.() -> Unit): Request.Builder {
    // RetryInterceptor2 reads this tag back from the request and prefers it over its own config.
    return tag(RetryConfig().also(block))
}

internal fun Request.Builder.timeoutConfiguration(block: RequestTimeouts.Builder.() -> Unit): Request.Builder {
    return timeouts(RequestTimeouts.Builder().also(block).build())
}

/**
 * Builds the request with block and runs it on the calling thread.
 */
internal fun executeRequest(client: HttpClient, block: Request.Builder.() -> Unit): HttpResponse {
    return client.newCall(Request.Builder().apply(block).build()).execute()
}
