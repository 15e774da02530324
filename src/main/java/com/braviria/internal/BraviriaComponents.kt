/*
 * Creates the SDK's ServiceComponent on the first call and returns that same instance on every
 * later call, ignoring the new arguments once it exists.
 */
package com.braviria.internal

import android.app.Application
import android.content.Context
import com.braviria.BraviriaConfig
import com.braviria.BraviriaParams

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
      // Double-checked locking: the unlocked check skips the monitor once the component is built,
      // and the second check inside it stops two racing callers from each building one.
      if (ComponentHolder.component == null) {
        synchronized(ComponentHolder) {
          if (ComponentHolder.component == null) {
            val key = checkNotNull(appKey)
            val app = checkNotNull(application)
            val context: Context = checkNotNull(application)
            val appConfig = checkNotNull(config)
            val appParams = checkNotNull(params)
            ComponentHolder.component = ServiceComponent(
              appKey = key,
              application = app,
              context = context,
              config = appConfig,
              params = appParams
            )
          }
        }
      }
      return ComponentHolder.component
        ?: throw UninitializedPropertyAccessException("lateinit property component has not been initialized")
    }
  }
}
