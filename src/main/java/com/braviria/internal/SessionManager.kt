package com.braviria.internal

import android.app.Activity
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/** App foreground and background, as [LifecycleLogger] emits them. */
internal enum class SessionEvent { STARTED, STOPPED }

internal data class ActivityResumed(val activity: Activity)

internal data class ActivityPaused(val activity: Activity)

/** One session of the app: its id, start (seconds) and the ad revenue seen in it. */
internal class SessionInfo {
    val id: String = UUID.randomUUID().toString()
    val start: Long = System.currentTimeMillis() / 1000
    @Volatile var adsShown: Int = 0
    @Volatile var adsErrors: Int = 0
    @Volatile var maxPrice: Double = 0.0
    @Volatile var avgPrice: Double = 0.0
}

/** The last impression a mediation network reported revenue for. */
internal class ImpressionInfo(val price: Double, params: Map<String, Any?>) {
    val precision = params["precision"] as? String
    val networkName = (params["networkName"] ?: params["adNetwork"]) as? String
    val customSdkNetworkName = params["mediationNetwork"] as? String
    val timestamp: Long = System.currentTimeMillis() / 1000
}

/**
 * Keeps the current session: a new one starts when the app comes back after more than the
 * configured session timeout in the background.
 */
internal class SessionManager(private val config: AdConfig, val tracker: EventTracker) {
    @Volatile var session = SessionInfo()
    @Volatile var lastAd: ImpressionInfo? = null
    val started = AtomicBoolean(false)

    @Volatile
    private var backgroundSince = 0L

    fun isExpired(): Boolean =
        backgroundSince > 0 && System.currentTimeMillis() - backgroundSince >= config.sessionTimeout

    fun onForeground() {
        if (isExpired()) session = SessionInfo()
        backgroundSince = 0L
    }

    fun onBackground() {
        backgroundSince = System.currentTimeMillis()
    }
}
