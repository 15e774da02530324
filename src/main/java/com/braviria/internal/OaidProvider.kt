package com.braviria.internal

import android.content.Context
import com.huawei.hms.api.HuaweiApiAvailability
import kotlinx.coroutines.withContext

internal class OaidProvider(
    val context: Context,
) : OaidSource {

    /**
     * Volatile because it is written inside withContext on another dispatcher.
     */
    @Volatile
    var oaidInfo: AdIdInfo? = null

    override suspend fun fetchInfo(): AdIdInfo? {
        // Requests only while nothing is cached. After that, the stored value is returned.
        return if (isAvailable() && this.oaidInfo == null) {
            withContext(CoroutineDispatchers.dispatcher.value) {
                RequestOaidAction(this@OaidProvider)()
            }
        } else oaidInfo
    }

    override val adId: String? get() = oaidInfo?.id

    /**
     * Until an OAID is known, tracking is reported as limited.
     */
    override fun isLimitAdTrackingEnabled(): Boolean = oaidInfo?.limitAdTracking ?: true

    override fun isAvailable(): Boolean = available

    /**
     * Probed once, then cached.
     */
    private val available: Boolean by lazy { isOaidAvailable() }

    /**
     * Catches Throwable because Huawei classes may be missing at runtime.
     */
    private fun isOaidAvailable(): Boolean = try {
        isClassPresent("com.huawei.hms.ads.identifier.AdvertisingIdClient") && huaweiApiAvailable()
    } catch (e: Throwable) {
        AdsLogger.CORE.info { "OAID is not available, cause: $e" }
        false
    }

    private fun huaweiApiAvailable(): Boolean {
        val code = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context)
        // 0 means Huawei Mobile Services are available
        return code == 0
    }
}
