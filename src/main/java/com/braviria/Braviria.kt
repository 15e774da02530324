package com.braviria

import android.content.Context
import com.braviria.internal.AdController
import com.braviria.internal.InitException

/**
 * Core interface for the braviria ad SDK.
 */
public interface Braviria {

    /**
     * Initializes the Braviria SDK with the specified [apiKey].
     *
     * @param context Application context.
     * @param apiKey Your braviria API key.
     */
    @Throws(InitException::class)
    public fun initialize(context: Context, apiKey: String)

    /**
     * Returns whether the SDK has been initialized successfully.
     */
    public val isInitialized: Boolean

    /**
     * Returns the SDK version string.
     */
    public val version: String

    /**
     * Provides current configuration information.
     */
    public val config: BraviriaConfig

    /**
     * Parameters describing the user and privacy information.
     */
    public val params: BraviriaParams

    /**
     * The companion holds one shared instance for the whole process; callers reach it through
     * `instance` and never build an AdController themselves.
     */
    public companion object {
        /**
         * Cached instance of the braviria SDK.
         * Access via [Braviria.getInstance].
         */
        @Volatile
        private var cachedInstance: Braviria? = null

        /**
         * Returns a single instance of the braviria SDK in the application.
         */
        @JvmStatic
        public val instance: Braviria
            get() {
                // Double-checked lazy creation. The first read avoids locking once the instance
                // exists. The second read inside the lock stops two racing threads from each
                // creating an AdController.
                return cachedInstance ?: synchronized(this) { cachedInstance ?: AdController().also { cachedInstance = it } }
            }
    }
}
