/*
 * Turns analytics events, URL opens and failed network requests into PendingRequest objects. Each
 * request is tuned from the remote config, with defaults when that config is absent, and a
 * ConfigFetchAction is launched for it in the sending queue's scope. Network errors come back
 * through trackNetworkError, which may turn them into new error events sent the same way through
 * track.
 */
package com.braviria.internal

import java.net.URL
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class EventTracker(val config: AdConfig, val sendingQueue: MessageSendingQueue) : CoroutineScope {

    /**
     * SupervisorJob keeps a failing child coroutine from cancelling its siblings or this scope.
     */
    override val coroutineContext: CoroutineContext =
        SupervisorJob() + CoroutineName("EventTracker") + CoroutineDispatchers.background.value

    fun track(event: AnalyticsEvent) {
        AdsLogger.EVENT.log { describeEvent(event) }
        val eventRequest = ConfigRequestFactory.event(event) {
            applyEventConfig(this@EventTracker, this)
        }
        // The request runs asynchronously, so track returns before the request is sent.
        sendingQueue.launch { ConfigFetchAction(sendingQueue, eventRequest).run() }
    }

    fun trackUrlOpen(url: URL, internal: Boolean, maxRetries: Int) {
        val eventRequest = ConfigRequestFactory.url(url) {
            applyUrlConfig(internal, maxRetries, this@EventTracker, this)
        }
        sendingQueue.launch { ConfigFetchAction(sendingQueue, eventRequest).run() }
    }

    fun trackNetworkError(message: PendingRequest, error: ApiError) {
        AdsLogger.EVENT.log {
            describeNetworkError(message, error)
        }
        when (message.type) {
            RequestSource.CUSTOM_URL -> {
                val url = message.url
                val config = config.remoteConfig
                // A missing remote config or flag counts as disabled, so no error_url_open event
                // is sent.
                val enabled = config?.eventsBackgroundUrlErrorsEnabled ?: false
                if (enabled && url != null) {
                    val eventName = "error_url_open"
                    // errorReason falls back to Unknown when the error has no message.
                    val params = mapOf(
                        Pair("url", url.toString()),
                        Pair("errorCode", error.code),
                        Pair("errorReason", error.message ?: "Unknown")
                    )
                    track(AnalyticsEvent(eventName, params = params))
                }
            }
            RequestSource.BRAVIRIA -> {
                val path = message.path
                val config = config.remoteConfig
                val enabled = config?.eventsErrorServerCallEnabled ?: false
                // Requests with a null or empty path are not reported.
                if (enabled && !path.isNullOrEmpty()) {
                    val eventName = "error_server_call"
                    val params = mapOf(
                        Pair("url", path),
                        Pair("errorCode", error.code),
                        Pair("errorReason", error.message ?: "Unknown")
                    )
                    track(AnalyticsEvent(eventName, params = params))
                }
            }
        }
    }

    private companion object {
        private fun describeEvent(event: AnalyticsEvent) = "Tracking event with name: ${event.name}, params: ${event.params}"

        private fun describeNetworkError(message: PendingRequest, error: ApiError) = "EventTracker, tracked network error - message: $message; error: $error"

        private fun applyEventConfig(eventTracker: EventTracker, eventRequest: PendingRequest) {
            val config = eventTracker.config.remoteConfig
            // Defaults apply when the config or the field is null: 60000 ms timeout, 100 attempts
            // and 120000 ms between retries.
            eventRequest.timeout = config?.eventsTimeout ?: 60L * 1000L
            eventRequest.maxAttempts = config?.eventsMaxRetries ?: 100
            eventRequest.retryInterval = config?.eventsRetryTimeout ?: 2L * 60L * 1000L
        }

        private fun applyUrlConfig(internal: Boolean, maxRetries: Int, eventTracker: EventTracker, eventRequest: PendingRequest) {
            // URLs that are not internal to the SDK are marked to accept any status code.
            eventRequest.acceptsAnyStatusCode = !internal
            // At least one attempt is kept: a maxRetries of 0 or -3 becomes 1.
            eventRequest.maxAttempts = maxRetries.coerceAtLeast(1)
            val config = eventTracker.config.remoteConfig
            // Only the timeout comes from remote config here; the retry interval is left as the
            // request already has it.
            eventRequest.timeout = config?.backgroundUrlTimeout ?: 60L * 1000L
        }
    }
}
