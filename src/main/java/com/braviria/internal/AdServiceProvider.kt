/*
 * Builds a PrefetchManager on each get() call by taking one value from each of the seven injected
 * providers, in constructor parameter order, and passing the new manager through r4.e_2.d before
 * returning it.
 */
package com.braviria.internal

import android.content.Context

internal class AdServiceProvider(
    module: HttpClientFactory,
    private val contextProvider: Provider<Context>,
    private val sharedPrefsProvider: Provider<LazyValue<SharedPreferences>>,
    private val configProvider: Provider<AdConfig>,
    private val eventTrackerProvider: Provider<EventTracker>,
    private val fileLoaderProvider: Provider<FileDownloader>,
    private val restClientProvider: Provider<HttpRequestSender>,
    private val queueProvider: Provider<MessageSendingQueue>
) : Provider<PrefetchManager> {
    /**
     * Every call builds a new PrefetchManager, but whether the injected values are shared depends
     * on each provider's own get().
     */
    override fun get(): PrefetchManager {
        return r4.e_2.d(
            PrefetchManager(
                contextProvider.get(),
                sharedPrefsProvider.get(),
                configProvider.get(),
                eventTrackerProvider.get(),
                fileLoaderProvider.get(),
                restClientProvider.get(),
                queueProvider.get()
            )
        )
    }
}
