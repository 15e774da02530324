/*
 * Provider whose get builds a new MessageSendingQueue on each call. It takes its collaborators
 * from the injected providers and gives the queue a new coroutine context, then passes the result
 * to e_2.d.
 */
package com.braviria.internal

import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.SupervisorJob
import r4.c_2
import r4.e_2
import r4.f_2

internal class EventServiceProvider(
    module: SdkModule,
    private val deviceInfoProvider: f_2<DeviceInfo>,
    private val httpClientProvider: f_2<HttpClient>,
    private val enricherProvider: InitRequestBuilderProvider,
    private val requestFactoryProvider: RequestBuilderProvider,
    private val responseFactoryProvider: HttpRequestSender2Provider,
    private val storageProvider: MessageQueueProvider,
) : c_2<MessageSendingQueue> {

    /**
     * Each call creates its own SupervisorJob, so a failing child coroutine in the queue's context
     * does not cancel its siblings. The name labels those coroutines, and the dispatcher is read
     * from CoroutineDispatchers.dispatcher.value.
     */
    override fun get() = e_2.d(
        MessageSendingQueue(
            deviceInfo = deviceInfoProvider.get(),
            httpClient = httpClientProvider.get(),
            enricher = enricherProvider.get(),
            requestFactory = requestFactoryProvider.get(),
            responseFactory = responseFactoryProvider.get(),
            queue = storageProvider.get(),
            context = SupervisorJob() + CoroutineName("Braviria-context") + CoroutineDispatchers.dispatcher.value
        )
    )
}
