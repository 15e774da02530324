package games.my.mrgs.internal

import android.content.Context
import android.os.Bundle
import app.tornerio.config.ConfigProvider
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService

/**
 * Forwards ad revenue to Firebase Analytics as "ad_impression" when the remote config enables it
 * and the app ships Firebase Analytics.
 */
object AdRevenueForwarder {
    private const val FIREBASE_ANALYTICS = "com.google.firebase.analytics.FirebaseAnalytics"

    fun trackAdRevenue(
        monetizationNetwork: String,
        mediationNetwork: String,
        currencyCode: String,
        revenue: Double,
        params: Map<*, *>?
    ) {
        val config = ConfigProvider.getInstance().config
        if (config == null || !config.isFirebaseAdRevenueReportingEnabled) return
        if (!ReflectionHelper.classExists(FIREBASE_ANALYTICS)) {
            MRGSLog.d("AdRevenueForwarder: Firebase Analytics is not in the app")
            return
        }
        try {
            val analytics = ReflectionHelper.invokeStatic(
                FIREBASE_ANALYTICS, "getInstance", arrayOf(Context::class.java), arrayOf(MRGService.getAppContext())
            )
            val bundle = Bundle().apply {
                putString("ad_platform", mediationNetwork)
                putString("ad_source", monetizationNetwork)
                putString("currency", currencyCode)
                putDouble("value", revenue)
                params?.forEach { (k, v) -> if (k != null && v != null) putString(k.toString(), v.toString()) }
            }
            analytics.javaClass.getMethod("logEvent", String::class.java, Bundle::class.java)
                .invoke(analytics, "ad_impression", bundle)
        } catch (t: Throwable) {
            MRGSLog.error("AdRevenueForwarder couldn't log ad revenue", t)
        }
    }
}
