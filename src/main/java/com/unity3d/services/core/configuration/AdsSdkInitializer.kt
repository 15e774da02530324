/*
 * Runs at app startup as an App Startup Initializer. It records the application context, the
 * Application object and the launch time in global properties, and touches the activity data
 * source. It then launches a background coroutine that fetches orientation and installs the Cronet
 * provider. create returns before that coroutine finishes, and any failure inside it is swallowed.
 */
package com.unity3d.services.core.configuration

import android.app.Application
import android.content.Context
import androidx.startup.Initializer
import com.google.android.gms.net.CronetProviderInstaller
import com.unity3d.ads.core.data.datasource.CurrentActivityDataSource
import com.unity3d.ads.core.data.repository.OrientationRepository
import com.unity3d.services.core.di.ServiceProvider
import com.unity3d.services.core.properties.ClientProperties
import com.unity3d.services.core.properties.SdkProperties
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

class AdsSdkInitializer(
    private val startupDispatcher: CoroutineDispatcher = Dispatchers.Default
) : Initializer<Unit> {

    override fun create(context: Context) {
        // Set application properties
        ClientProperties.setApplicationContext(context.applicationContext)
        // Only the first matching branch runs; if neither the context nor its application context
        // is an Application, no Application is stored.
        when {
            context is Application ->
                ClientProperties.setApplication(context)
            context.applicationContext is Application ->
                ClientProperties.setApplication(context.applicationContext as Application)
        }

        // Set init time
        SdkProperties.setAppInitializationTimeSinceEpoch(System.currentTimeMillis())

        // Create the current activity data source
        runCatching {
            // The returned instance is discarded, and runCatching swallows any failure, so startup
            // continues even if the lookup throws.
            ServiceProvider.getRegistry().getService("", CurrentActivityDataSource::class)
        }

        // Initialize coroutine scope
        val coroutineExceptionHandler = CoroutineExceptionHandler { _, _ ->
            // do nothing
        }
        val coroutineScope =
            CoroutineScope(
                context =
                startupDispatcher
            ) + coroutineExceptionHandler

        // Orientation is fetched before the Cronet install; if that fetch throws, the install is
        // skipped and the empty handler drops the exception.
        coroutineScope.launch {
            // Fetch device orientation on start up
            val orientationRepository =
                ServiceProvider.getRegistry().getService("", OrientationRepository::class)
            orientationRepository()
            try {
                CronetProviderInstaller.installProvider(context)!!
            } catch (e: Throwable) {
                // Failures are ignored
            }
        }
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }
}
