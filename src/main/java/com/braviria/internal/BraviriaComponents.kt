package com.braviria.internal

import android.app.Application
import android.content.Context
import com.braviria.BraviriaConfig
import com.braviria.BraviriaParams
import di.Preconditions

/**
 * Creates the SDK component once and keeps it in [ComponentHolder].
 */
internal abstract class BraviriaComponents {

  companion object {

    @JvmStatic
    fun create(
      application: Application,
      appKey: String,
      config: BraviriaConfig,
      params: BraviriaParams
    ): DiComponent {
      // Double-checked creation: once a component exists, later calls return it and ignore their
      // arguments, including a different appKey or config.
      if (ComponentHolder.component == null) {
        synchronized(ComponentHolder) {
          if (ComponentHolder.component == null) {
            // These checks run only when the component is actually being built.
            val key = Preconditions.checkNotNull(appKey)
            val app = Preconditions.checkNotNull(application)
            // The application also serves as the graph's Context.
            val context: Context = Preconditions.checkNotNull(application)
            val appConfig = Preconditions.checkNotNull(config)
            val appParams = Preconditions.checkNotNull(params)
            Preconditions.checkBuilderRequirement(key, String::class.java)
            Preconditions.checkBuilderRequirement(app, Application::class.java)
            Preconditions.checkBuilderRequirement(context, Context::class.java)
            Preconditions.checkBuilderRequirement(appConfig, BraviriaConfig::class.java)
            Preconditions.checkBuilderRequirement(appParams, BraviriaParams::class.java)
            ComponentHolder.component = ServiceComponent(
              module = AppModule(),
              httpClientFactory = HttpClientFactory(),
              serviceFactory = ServiceFactory(),
              appKey = key,
              application = app,
              context = context,
              config = appConfig,
              params = appParams
            )
          }
        }
      }
      // The graph is built only inside the lock above. Otherwise, the component stored by an
      // earlier call is returned.
      return ComponentHolder.component
        ?: throw UninitializedPropertyAccessException("lateinit property component has not been initialized")
    }
  }
}
