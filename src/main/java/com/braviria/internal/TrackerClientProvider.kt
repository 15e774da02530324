/*
 * Builds an HttpRequestSender on each get, asking every provider for its value again. Errors are
 * reported through an HttpErrorDetectedReference built on the event tracker. The sender is passed
 * through r4.e_2.d before it is returned.
 */
package com.braviria.internal

import io.ktor.client.HttpClient

internal class TrackerClientProvider(
    module: NetworkModule,
    private val httpClientProvider: r4.f_2<HttpClient>,
    private val enricherProvider: HttpClientProvider,
    private val requestFactoryProvider: AdsConfigProvider,
    private val responseFactoryProvider: NetworkStatsProvider,
    private val eventTrackerProvider: r4.a_2<EventTracker>
) : r4.c_2<HttpRequestSender> {

    override fun get(): HttpRequestSender =
        r4.e_2.d(
            HttpRequestSender(
                client = httpClientProvider.get(),
                enricher = enricherProvider.get(),
                requestFactory = requestFactoryProvider.get(),
                responseFactory = responseFactoryProvider.get(),
                errorsReference = HttpErrorDetectedReference(eventTracker = eventTrackerProvider.get())
            )
        )
}
