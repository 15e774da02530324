package com.braviria.internal

import android.content.Context
import com.google.android.gms.appset.AppSet
import com.huawei.hms.opendevice.OpenDevice
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/** The device identifiers the SDK reports. */
internal enum class AdIdType { GAID, AFID, OAID, ODID, ASID, MRGS_DEVICE_ID }

internal data class AdIdInfo(val limitAdTracking: Boolean, val id: String)

/** A source of one device identifier. */
internal interface OaidSource {
    val adId: String?
    fun isAvailable(): Boolean
    fun isLimitAdTrackingEnabled(): Boolean
    suspend fun fetchInfo(): AdIdInfo?
}

/**
 * Reads each identifier from its source: the Play services ids (GAID, App Set id), the Huawei ids
 * (OAID, ODID) and the MRGS device id. A source that is not available on the device gives none.
 */
internal class IdProviders(context: Context) {
    val providers: Map<AdIdType, OaidSource> = mapOf(
        AdIdType.GAID to AdvertisingIdProvider(context),
        AdIdType.ASID to AppSetHolder(context),
        AdIdType.OAID to OaidProvider(context),
        AdIdType.ODID to OdidHolder(context),
        AdIdType.MRGS_DEVICE_ID to OpenUdidProvider(context),
    )

    fun isSupported(type: AdIdType): Boolean = providers[type]?.isAvailable() ?: false

    suspend fun fetchAdvertisingId(type: AdIdType): AdIdInfo? = providers[type]?.fetchInfo()
}

/** The App Set id, from Play services. */
internal class AppSetHolder(private val context: Context) : OaidSource {
    @Volatile
    var info: AdIdInfo? = null
    override val adId: String? get() = info?.id
    override fun isAvailable(): Boolean = isClassPresent("com.google.android.gms.appset.AppSet")
    override fun isLimitAdTrackingEnabled(): Boolean = info?.limitAdTracking ?: true
    override suspend fun fetchInfo(): AdIdInfo? = info ?: withTimeoutOrNull(FETCH_TIMEOUT_MS) {
        suspendCancellableCoroutine { continuation ->
            val callback = AppSetIdCallback(this@AppSetHolder, continuation)
            AppSet.getClient(context).appSetIdInfo.addOnSuccessListener { callback(it) }
        }
    }
}

/** The Huawei ODID, from HMS Core. */
internal class OdidHolder(private val context: Context) : OaidSource {
    @Volatile
    var info: AdIdInfo? = null
    override val adId: String? get() = info?.id
    override fun isAvailable(): Boolean = isClassPresent("com.huawei.hms.opendevice.OpenDevice")
    override fun isLimitAdTrackingEnabled(): Boolean = info?.limitAdTracking ?: true
    override suspend fun fetchInfo(): AdIdInfo? = info ?: withTimeoutOrNull(FETCH_TIMEOUT_MS) {
        suspendCancellableCoroutine { continuation ->
            OpenDevice.getOpenDeviceClient(context).odid.addOnSuccessListener(OdidSuccessListener(this@OdidHolder, continuation))
        }
    }
}

private const val FETCH_TIMEOUT_MS = 3_000L

/** Whether a class of an optional library is on the class path. */
internal fun isClassPresent(name: String): Boolean = try {
    Class.forName(name)
    true
} catch (e: Throwable) {
    false
}
