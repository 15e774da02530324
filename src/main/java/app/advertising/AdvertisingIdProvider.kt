/*
 * Reads the device's advertising identifier and limit-ad-tracking flag from Android secure
 * settings, as a single process-wide AdvertisingIdentifierSource. Two volatile caches are each
 * filled at most once, under a lock on this object: one holds the parsed info, the other whether
 * the settings can be read. getId and isAvailable only look at the info cache, so they give null
 * and false until getAdvertisingInfo has succeeded once.
 */
package app.advertising

import android.content.Context
import android.provider.Settings
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.identifier.AdvertisingIdentifierSource

object AdvertisingIdProvider: AdvertisingIdentifierSource {

    @Volatile
    private var availabilityCache: Boolean? = null
    @Volatile
    private var infoCache: AdvertisingIdentifierSource.AdvertisingInfo? = null

    // Returns the cached advertising info, reading it from the secure settings on first use
    @Throws(Settings.SettingNotFoundException::class)
    override fun getAdvertisingInfo(context: Context): AdvertisingIdentifierSource.AdvertisingInfo {
        MRGSLog.function()
        // The cached path skips the lock; the field is read again inside the lock so that two
        // threads that both saw null build the info only once.
        var localRef = infoCache
        if (localRef == null) {
            synchronized(this) {
                localRef = infoCache
                if (localRef == null) {
                    val resolver = context.contentResolver
                    // A missing id becomes an empty string, so cached info always has a non-null
                    // id and isAvailable turns true even then.
                    val vendorId = Settings.Secure.getString(resolver, "advertising_id") ?: ""
                    // getInt throws SettingNotFoundException when the setting is absent; infoCache
                    // then stays null and the next call tries again. Only the value 1 means
                    // limited.
                    val limitAdTracking = Settings.Secure.getInt(resolver, "limit_ad_tracking") == 1

                    localRef = AdvertisingIdInfo(vendorId, limitAdTracking)
                    infoCache = localRef
                }
            }
        }

        // Every path reaching here has set localRef, either from the cache or from the new info.
        return localRef!!
    }

    override fun isAvailable(): Boolean = infoCache?.getId() != null

    // Whether the advertising settings can be read on this device; the result is cached
    override fun isAdTrackingLimited(context: Context): Boolean {
        var localRef = availabilityCache
        if (localRef == null) {
            synchronized(this) {
                localRef = availabilityCache
                if (localRef == null) {
                    try {
                        val resolver = context.contentResolver
                        // The values read are discarded; getString returns null rather than
                        // throwing, so only whether limit_ad_tracking exists decides the result.
                        Settings.Secure.getString(resolver, "advertising_id")
                        Settings.Secure.getInt(resolver, "limit_ad_tracking")
                        localRef = true
                        availabilityCache = localRef
                    } catch (e: Settings.SettingNotFoundException) {
                        MRGSLog.warning("AFID is not available, cause: $e")
                        // A failure is cached too, so later calls return false without checking
                        // again.
                        localRef = false
                        availabilityCache = localRef
                    }
                }
            }
        }

        // localRef is never null here; the fallback only satisfies the type.
        return localRef ?: false
    }

    override fun getId(): String? = infoCache?.getId()

    private class AdvertisingIdInfo(
        private val vendorId: String,
        private val limitAdTracking: Boolean
    ) : AdvertisingIdentifierSource.AdvertisingInfo {
        override fun getId(): String = vendorId
        override fun isLimitAdTrackingEnabled(): Boolean = limitAdTracking

        override fun toString(): String {
            return "AmazonInfo.Info{" +
                "vendorId='" + vendorId + '\'' +
                ", isLimitAdTrackingEnabled=" + limitAdTracking +
                '}'
        }
    }
}
