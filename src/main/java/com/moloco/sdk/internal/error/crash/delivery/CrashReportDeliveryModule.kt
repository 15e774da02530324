/*
 * Builds the crash-report sender and the delivery scheduler from an Android context, as
 * CrashReportUploadWorker does on each run. Both factories are assignable @Volatile lambdas, so a
 * reassignment is visible to the next thread that reads them. Each call constructs a new object
 * graph, including a new repository over CrashReportDb's DAO and the shared tunables. The sender
 * takes its HTTP client from the service locator.
 */
package com.moloco.sdk.internal.error.crash.delivery

import android.content.Context
import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.internal.android_context.AndroidContextHolder
import com.moloco.sdk.internal.error.crash.CrashOutcomeRecorder
import com.moloco.sdk.internal.error.crash.data.CrashReportRepository
import com.moloco.sdk.internal.error.crash.data.CrashReportRepositoryImpl
import com.moloco.sdk.internal.error.crash.data.local.CrashReportDb
import com.moloco.sdk.internal.error.crash.data.local.CrashReportLocalDataSourceImpl
import com.moloco.sdk.internal.error.crash.data.network.CrashReportNetworkDataSourceImpl
import com.moloco.sdk.internal.error.crash.data.network.SentryDsn
import com.moloco.sdk.internal.services.ConfigValueProvider
import com.moloco.sdk.internal.services.NetworkAvailability
import com.moloco.sdk.service_locator.ServiceLocator
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.WorkManagerPersistentWorker
import io.ktor.client.HttpClient

internal object CrashReportDeliveryModule {

    /**
     * Each invocation builds fresh instances. The config lambda creates a new ConfigValueProvider
     * every time it is called, while the network check and outcome recorder are bound to instances
     * created once per factory call.
     */
    @Volatile
    var senderFactory: (Context) -> CrashReportSender = { context ->
        CrashReportSenderImpl(
            repository = createRepository(context),
            network = CrashReportNetworkDataSourceImpl(
                httpClient = createHttpClient(context),
                dsnAuthHeader = SentryDsn.parse("")?.authHeader,
            ),
            configValue = { ConfigValueProvider(context).invoke().value },
            isNetworkAvailable = NetworkAvailability(context)::isNetworkAvailable,
            tunables = ServiceLocator.Core.tunables,
            recordOutcome = CrashOutcomeRecorder(MetricsRecorder.create())::recordReportOutcome,
        )
    }

    @Volatile
    var deliveryFactory: (Context) -> CrashReportDelivery = { context ->
        CrashReportDeliveryImpl(
            persistentWorker = WorkManagerPersistentWorker(context),
            repository = createRepository(context),
        )
    }

    /**
     * First tries the service locator's client. If that access throws, the application context is
     * given to AndroidContextHolder and the client is read again. A second failure propagates to
     * the caller, where the worker's catch block turns it into a retry.
     */
    fun createHttpClient(context: Context): HttpClient =
        runCatching { ServiceLocator.Network.httpClient }.getOrElse {
            AndroidContextHolder.init(context.applicationContext)
            ServiceLocator.Network.httpClient
        }

    fun createRepository(context: Context): CrashReportRepository =
        CrashReportRepositoryImpl(
            local = CrashReportLocalDataSourceImpl(
                dao = CrashReportDb.getInstance(context).crashReportDao(),
            ),
            tunables = ServiceLocator.Core.tunables,
        )
}
