package com.braviria.internal

import android.app.Application
import android.content.Context
import com.braviria.BraviriaConfig
import com.braviria.BraviriaParams
import di.DelegateFactory
import di.DoubleCheckProvider
import di.Factory
import di.InstanceFactory
import di.Preconditions
import di.Provider

/**
 * Builds the SDK's dependency graph and injects it into [SdkCore].
 */
@SuppressWarnings("unused")
internal class ServiceComponent(
    val module: AppModule,
    httpClientFactory: HttpClientFactory,
    serviceFactory: ServiceFactory,
    appKey: String,
    application: Application,
    val context: Context,
    config: BraviriaConfig,
    val params: BraviriaParams,
) : DiComponent() {

    val self: ServiceComponent = this
    /**
     * Bindings are created in dependency order in init: each factory is built only after every
     * factory it takes as an argument.
     */
    val contextModule: Factory<Context>
    val preferencesFactory: PreferencesFactory
    val configProvider: Provider<*>
    val paramsFactory: Factory<BraviriaParams>
    val deviceInfoProvider: Provider<*>
    val requestParamsProvider: Provider<*>
    val httpEngineProvider: Provider<*>
    val appKeyFactory: Factory<String>
    val userAgentProvider: Provider<*>
    val cacheManagerProvider: Provider<CacheManager>
    val userConsentProvider: Provider<*>
    val systemStateProvider: Provider<*>
    val eventTrackerProvider: DelegateFactory<EventTracker>
    val sessionManagerProvider: Provider<SessionManager>
    val installIdProvider: Provider<*>
    val requestBodyFactory: RequestBodyFactory
    val requestHeadersFactory: RequestHeadersFactory
    val endpointFactory: EndpointFactory
    val sendingQueueProvider: Provider<SendingQueue>
    val apiClientFactory: ApiClientFactory
    val adApiProvider: Provider<*>
    val adServiceProvider: Provider<AdService>
    val bidManagerProvider: Provider<BidManager>
    val clockProvider: Provider<Clock>
    val handlerProvider: Provider<*>
    val applicationRef: Factory<Application>
    val adsDirectory: AdsCacheDirProvider
    val adRequestFactory: AdRequestFactory

    init {
        contextModule = InstanceFactory.create(context)
        preferencesFactory = PreferencesFactory(module, contextModule)
        // The raw config factory stays local. Only configProvider, derived through ConfigFactory,
        // is shared with other bindings.
        val configFactory = InstanceFactory.create(config)
        configProvider = DoubleCheckProvider.provider(ConfigFactory(module, configFactory))
        paramsFactory = InstanceFactory.create(params)
        val appInfoFactory = AppInfoFactory(module, contextModule)
        val screenInfoFactory = ScreenInfoFactory(module, contextModule)
        val connectivityInfoFactory = ConnectivityInfoFactory(module, contextModule)
        val localeInfoFactory = LocaleInfoFactory(module, contextModule)
        val osInfoFactory = OsInfoFactory(module, contextModule)
        val hardwareInfoFactory = HardwareInfoFactory(module, contextModule)
        // Device info is assembled from six separate info factories, all reading the same context.
        deviceInfoProvider = DoubleCheckProvider.provider(
            DeviceInfoFactory(
                module,
                appInfoFactory,
                screenInfoFactory,
                connectivityInfoFactory,
                localeInfoFactory,
                osInfoFactory,
                hardwareInfoFactory,
            )
        )
        // Used only by requestParamsProvider, so it is not kept as a field.
        val advertisingIdProvider = DoubleCheckProvider.provider(AdvertisingIdFactory(module, contextModule))
        requestParamsProvider = DoubleCheckProvider.provider(
            RequestParamsFactory(
                module,
                contextModule,
                paramsFactory,
                deviceInfoProvider,
                advertisingIdProvider,
            )
        )
        // httpClientFactory is shared by the engine, API client, ad API, ad repository, resource
        // client and request builder factories.
        httpEngineProvider = DoubleCheckProvider.provider(HttpEngineFactory(httpClientFactory))
        appKeyFactory = InstanceFactory.create(appKey)
        userAgentProvider = DoubleCheckProvider.provider(UserAgentFactory(module))
        cacheManagerProvider = DoubleCheckProvider.provider(
            CacheManagerFactory(
                module,
                contextModule,
                preferencesFactory,
            )
        )
        userConsentProvider = DoubleCheckProvider.provider(UserConsentFactory(module, paramsFactory))
        val systemServiceFactory = SystemServiceFactory(module, contextModule)
        systemStateProvider = DoubleCheckProvider.provider(SystemStateFactory(module, systemServiceFactory))
        // Resolved later, once the sending queue it depends on exists.
        eventTrackerProvider = DelegateFactory()
        // SessionManager needs the event tracker. The tracker needs the sending queue, the queue
        // needs the request body, and the body needs SessionManager. The delegate breaks this
        // cycle.
        sessionManagerProvider = DoubleCheckProvider.provider(
            SessionManagerFactory(
                module,
                configProvider,
                eventTrackerProvider,
                preferencesFactory,
            )
        )
        installIdProvider = DoubleCheckProvider.provider(InstallIdFactory(module, preferencesFactory))
        // Shared by SendingQueueFactory and AdApiFactory, so queued and direct ad API requests get
        // their bodies from the same factory.
        requestBodyFactory = RequestBodyFactory(
            module,
            appKeyFactory,
            configProvider,
            paramsFactory,
            userAgentProvider,
            cacheManagerProvider,
            requestParamsProvider,
            userConsentProvider,
            systemStateProvider,
            sessionManagerProvider,
            installIdProvider,
        )
        requestHeadersFactory = RequestHeadersFactory(module, configProvider, requestParamsProvider)
        endpointFactory = EndpointFactory(module, installIdProvider)
        val networkStateFactory = NetworkStateFactory(module, contextModule)
        sendingQueueProvider = DoubleCheckProvider.provider(
            SendingQueueFactory(
                module,
                requestParamsProvider,
                httpEngineProvider,
                requestBodyFactory,
                requestHeadersFactory,
                endpointFactory,
                networkStateFactory,
            )
        )
        // This must run before anything calls get() on eventTrackerProvider. Nothing in init calls
        // get(); inject does.
        DelegateFactory.setDelegate(
            eventTrackerProvider,
            DoubleCheckProvider.provider(EventTrackerFactory(module, configProvider, sendingQueueProvider)),
        )
        apiClientFactory = ApiClientFactory(httpClientFactory, httpEngineProvider)
        adApiProvider = DoubleCheckProvider.provider(
            AdApiFactory(
                httpClientFactory,
                httpEngineProvider,
                requestBodyFactory,
                requestHeadersFactory,
                endpointFactory,
                eventTrackerProvider,
            )
        )
        val adRepositoryFactory = AdRepositoryFactory(
            httpClientFactory,
            contextModule,
            preferencesFactory,
            configProvider,
            eventTrackerProvider,
            apiClientFactory,
            adApiProvider,
            sendingQueueProvider,
        )
        adServiceProvider = DoubleCheckProvider.provider(AdServiceFactory(serviceFactory, adRepositoryFactory))
        val frequencyCapFactory = FrequencyCapFactory(module, preferencesFactory)
        bidManagerProvider = DoubleCheckProvider.provider(
            BidManagerFactory(
                module,
                configProvider,
                adApiProvider,
                frequencyCapFactory,
            )
        )
        clockProvider = DoubleCheckProvider.provider(ClockFactory(module))
        handlerProvider = DoubleCheckProvider.provider(HandlerFactory(module))
        // applicationRef, adsDirectory, adRequestFactory, context and module are read by
        // AdResourceLoader for its per-bid loader.
        applicationRef = InstanceFactory.create(application)
        adsDirectory = AdsCacheDirProvider(module, contextModule)
        val resourceClientFactory = ResourceClientFactory(httpClientFactory, contextModule)
        val adRequestBuilderFactory = AdRequestBuilderFactory(
            httpClientFactory,
            adsDirectory,
            eventTrackerProvider,
            resourceClientFactory,
            apiClientFactory,
        )
        adRequestFactory = AdRequestFactory(serviceFactory, adRequestBuilderFactory)
    }

    /**
     * Runs only after init has finished, so the event tracker delegate is already set.
     * SendingQueueWorker is not a binding and is created anew on every call.
     */
    override fun inject(target: SdkCore) {
        target.adService = adServiceProvider.get()
        target.cacheManager = cacheManagerProvider.get()
        target.bidManager = bidManagerProvider.get()
        target.eventTracker = eventTrackerProvider.get()
        target.clock = clockProvider.get()
        target.sessionManager = sessionManagerProvider.get()
        target.sendingQueue = sendingQueueProvider.get()
        val sendingQueue = sendingQueueProvider.get()
        target.sendingQueueWorker = Preconditions.checkNotNullFromProvides(SendingQueueWorker(sendingQueue))
    }
}
