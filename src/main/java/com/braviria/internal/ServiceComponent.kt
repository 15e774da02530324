/*
 * Builds the SDK's dependency graph from the app key, application, context, config and params.
 * Storage, device and consent info feed the request enricher. The enricher and the HTTP client
 * feed the sending queue and REST client, which back event tracking, sessions, remote config,
 * prefetching and the ad repository. Because the single lambdas run only on get(), the order of
 * declaration does not limit which bindings a lambda may use.
 */
package com.braviria.internal

import android.app.Application
import android.content.Context
import android.preference.PreferenceManager
import com.braviria.BraviriaConfig
import com.braviria.BraviriaParams
import java.io.File
import javax.inject.Provider
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.SupervisorJob

/**
 * The SDK's object graph: each binding is created once, on first get(), from the bindings it
 * needs. The session manager and the request enricher reach each other only through providers,
 * so neither is built before it is used.
 */
@SuppressWarnings("unused")
internal class ServiceComponent(
    appKey: String,
    application: Application,
    val context: Context,
    config: BraviriaConfig,
    val params: BraviriaParams,
) : DiComponent() {

    val self: ServiceComponent = this

    val preferences: Provider<Lazy<android.content.SharedPreferences>> = single { FileUtils.lazyPreferences(context) }
    /**
     * The default SharedPreferences is opened only when this Lazy is first read, not when the
     * binding is created.
     */
    val consentPreferences: Provider<Lazy<android.content.SharedPreferences>> =
        single { lazy { @Suppress("DEPRECATION") PreferenceManager.getDefaultSharedPreferences(context) } }
    val sdkConfig: Provider<AdConfig> = single { AdConfig(config) }
    val appInfo: Provider<AppInstallInfo> = single { AppInstallInfo(context, preferences.get()) }
    val userInfo: Provider<UserIdProvider> = single { UserIdProvider(params) }
    val consentManager: Provider<ConsentManager> = single { ConsentManager(consentPreferences.get()) }
    val mediationSettings: Provider<MediationSettings> = single { MediationSettings }
    val googleStore: Provider<BillingCountryCodeProvider> = single { BillingCountryCodeProvider(context) }
    val deviceInfo: Provider<DeviceInfo> =
        single { DeviceInfo(context, params, IdProviders(context), googleStore.get()) }
    val networkStatsProvider: Provider<PrefsHolder> = single { PrefsHolder(preferences.get()) }
    val httpClient = single { HttpClientFactory.createHttpClient() }
    /**
     * The two BidId lambdas call sessionManager.get() each time they are read, so the enricher
     * sees the current session and last ad instead of values captured at construction.
     */
    val enricher: Provider<InitRequestBuilder> = single {
        InitRequestBuilder(
            appKey, sdkConfig.get(), params, mediationSettings.get(), appInfo.get(), deviceInfo.get(),
            userInfo.get(), consentManager.get(), BidId { sessionManager.get().session },
            BidId { sessionManager.get().lastAd }, networkStatsProvider.get()
        )
    }
    val requestBuilder: Provider<RequestBuilder> = single { RequestBuilder(sdkConfig.get(), deviceInfo.get()) }
    val responseHandler: Provider<HttpRequestSender2> = single { HttpRequestSender2(networkStatsProvider.get()) }
    /**
     * The queue's scope uses a SupervisorJob, so one failing child coroutine does not cancel its
     * siblings or the scope.
     */
    val sendingQueue: Provider<MessageSendingQueue> = single {
        MessageSendingQueue(
            deviceInfo.get(), httpClient.get(), enricher.get(), requestBuilder.get(), responseHandler.get(),
            MessageQueue(context), SupervisorJob() + CoroutineName("Braviria-context") + CoroutineDispatchers.dispatcher.value
        )
    }
    val eventsTracker: Provider<EventTracker> = single { EventTracker(sdkConfig.get(), sendingQueue.get()) }
    val sessionManager: Provider<SessionManager> =
        single { SessionManager(sdkConfig.get(), eventsTracker.get()) }
    val restClient: Provider<HttpRequestSender> = single {
        HttpRequestSender(
            httpClient.get(), enricher.get(), requestBuilder.get(), responseHandler.get(),
            HttpErrorDetectedReference(eventsTracker.get())
        )
    }
    val config: Provider<ConfigManager> =
        single { ConfigManager(sdkConfig.get(), restClient.get(), RemoteConfigStorage(preferences.get())) }
    /**
     * Building the log buffer also installs it as the config's debugLogger, and that only happens
     * once something calls remoteLogger.get().
     */
    val remoteLogger: Provider<LogBuffer> = single { LogBuffer(sendingQueue.get()).also { sdkConfig.get().debugLogger = it } }
    val adsCenter: Provider<AdsCenterScope> = single {
        AdsCenterScope(
            PrefetchManager(
                application, preferences.get(), sdkConfig.get(), eventsTracker.get(), FileDownloader(httpClient.get()),
                restClient.get(), sendingQueue.get()
            )
        )
    }

    /**
     * This provider and the next one are not wrapped in single. Whether the directory is cached
     * depends on AdsCacheDirProvider itself, and the Application provider just returns the
     * constructor argument.
     */
    val adsCacheDirProvider: Provider<File> = AdsCacheDirProvider(StorageModule(), Provider { context })
    val viewModelDependencyFactory: Provider<Application> = Provider { application }
    val viewModelDependencyProvider: Provider<AdsUseCase> = single {
        AdRepositoryHolder(
            HttpClientFactory.createAdManager(
                adsCacheDirProvider.get(), eventsTracker.get(), context.assets, FileDownloader(httpClient.get())
            )
        )
    }
    val memoryCache: Provider<OmidSessionFactory> = single { OmidSessionFactory() }

    /**
     * Wraps a synchronized Kotlin lazy, so concurrent first get() calls build the value once; if
     * create throws, nothing is cached and the next get() tries again.
     */
    private fun <T> single(create: () -> T): Provider<T> = lazy(create).let { value -> Provider { value.value } }
}
