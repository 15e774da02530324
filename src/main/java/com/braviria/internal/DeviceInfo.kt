/*
 * Gathers device, network and environment facts on demand, logging failures through CORE and
 * falling back to empty strings, 0, false or fixed defaults when a platform call fails. Most
 * values are lazy delegates computed once on first access and read through matching accessor
 * methods, so later system changes are not reflected in them. The user agent and WebView
 * availability use their own nullable volatile caches instead. Connectivity, connection type, UI
 * mode and volume are read fresh on every call. connectionType depends on connectivityType, and
 * root detection shares the private hasSuBinary helper across its path checks.
 */
package com.braviria.internal

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.telephony.TelephonyManager
import android.webkit.CookieManager
import android.webkit.WebSettings
import androidx.core.content.ContextCompat
import androidx.webkit.WebViewCompat
import com.braviria.BraviriaParams
import com.braviria.internal.AdsLogger.CORE
import java.io.File
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Holds information about the device.
 *
 * @property context The context.
 * @property params The parameters.
 * @property idProviders Identifier providers.
 */
internal class DeviceInfo(
    val context: Context,
    val params: BraviriaParams,
    val idProviders: IdProviders,
    val googleStore: BillingCountryCodeProvider
) {

    // Immutable cache for storing various device information values
    private val osVersion = lazy { android.os.Build.VERSION.RELEASE }
    /**
     * Each lazy below runs its block once, on the first call of its accessor, using Kotlin's
     * default synchronized mode; the result is then kept for the lifetime of this instance.
     */
    private val language = lazy { Locale.getDefault().language }
    private val timezoneOffset = lazy {
        val timeZone = TimeZone.getDefault()
        // Offset is the current UTC offset in whole minutes, with daylight saving included because
        // it is taken at the current time; abs is applied to both parts because Kotlin's / and %
        // keep the sign. For example, -330 gives tzHours 5, tzMin 30 and "-0530", while 60 gives
        // "+0100".
        val offset: Int = (timeZone.getOffset(Date().time) / 1000 / 60)
        val tzHours: Int = Math.abs((offset / 60).toDouble()).toInt()
        val tzMin: Int = Math.abs(offset % 60)
        // Locale.ENGLISH keeps the formatted digits ASCII whatever the default locale is.
        String.format(Locale.ENGLISH, "%s%02d%02d", if (offset >= 0) "+" else "-", tzHours, tzMin)
    }
    private val deviceManufacturerModel = lazy { "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}" }
    private val manufacturer = lazy { android.os.Build.MANUFACTURER }
    private val deviceCodeName = lazy {
        // Prefer ro.build.product read via reflection, then fall back to Build.DEVICE.
        try {
            @SuppressLint("PrivateApi", "DiscouragedPrivateApi")
            val systemProperties = Class.forName("android.os.SystemProperties")
            val get = systemProperties.getMethod("get", String::class.java)
            // get is a static method, so the receiver passed to invoke is null; a missing class or
            // method throws and is handled by the catch below.
            val roBuildProduct = get.invoke(null as Context?, "ro.build.product") as String
            // An empty value or Build.UNKNOWN falls through to the Build.DEVICE fallback.
            if (roBuildProduct.isNotEmpty() && roBuildProduct != Build.UNKNOWN)
                return@lazy roBuildProduct
        } catch (t: Throwable) {
            CORE.error { "Couldn't get deviceCodeName by ro.build.product, cause: $t" }
        }

        // A Build.DEVICE equal to "unknown" becomes an empty string.
        android.os.Build.DEVICE.takeIf { it != "unknown" }.orEmpty()
    }
    /**
     * Screen sizes are pixel counts turned into strings at first access, so a later rotation or
     * resize does not update them.
     */
    private val screenHeight = lazy { context.resources.displayMetrics.heightPixels.toString() }
    private val screenWidth = lazy { context.resources.displayMetrics.widthPixels.toString() }
    private val screenDensity = lazy { context.resources.displayMetrics.density }
    private val hasTouchscreen = lazy {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
    }
    private val networkOperatorName = lazy {
        try {
            // A null TelephonyManager yields an empty name through orEmpty.
            ContextCompat.getSystemService(context, TelephonyManager::class.java)?.networkOperatorName.orEmpty()
        } catch (e: Exception) {
            CORE.error(e) { "Couldn't get operator name" }
            ""
        }
    }
    private val networkOperatorPlmn = lazy {
        try {
            val operator = ContextCompat.getSystemService(context, TelephonyManager::class.java)?.networkOperator
            // A null or empty operator gives an empty string. Otherwise the first three characters
            // are split from the rest, so "310260" becomes "310_260". A string shorter than three
            // characters throws, and the catch returns an empty string.
            if (operator.isNullOrEmpty()) ""
            else "${operator.substring(0, 3)}_${operator.substring(3)}"
        } catch (e: Exception) {
            CORE.error(e) { "Couldn't get operator plmn" }
            ""
        }
    }
    /**
     * Checks run in order and stop at the first hit: first a fixed Superuser.apk path, then each
     * PATH entry, then a fixed list of directories. Any exception counts as not rooted.
     */
    private val isRooted = lazy {
        try {
            if (File("/system/app/Superuser.apk").exists()) {
                return@lazy true
            }
            val paths = System.getenv("PATH")
            if (paths.isNullOrEmpty()) return@lazy false
            // Splitting on ':' and dropping trailing empty pieces turns "/sbin:/system/bin:" into
            // exactly two directories.
            if (paths
                    .split(":".toRegex())
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                    .hasSuBinary()
            ) {
                return@lazy true
            }
            return@lazy arrayOf(
                "/sbin/",
                "/system/bin/",
                "/system/xbin/",
                "/data/local/xbin/",
                "/data/local/bin/",
                "/system/sd/xbin/",
                "/system/bin/failsafe/",
                "/data/local/"
            ).hasSuBinary()
        } catch (e: Exception) {
            CORE.error(null) { "Couldn't check whether device is rooted" }
            return@lazy false
        }
    }

    /**
     * Falls back to 0 when ActivityManager is unavailable; totalMem is reported in bytes.
     */
    private val totalMemory = lazy { ContextCompat.getSystemService(context, ActivityManager::class.java)?.let { am -> ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }.totalMem } ?: 0L }

    /**
     * Cached value for the user agent.
     */
    @Volatile
    private var cachedUserAgent: String? = null

    /**
     * Gets the user agent.
     * @return The user agent.
     */
    fun userAgent(): String = if (cachedUserAgent != null) cachedUserAgent!!
    else synchronized(this) {
        // The value is checked again inside the lock, so only one thread calls WebSettings when
        // several get past the unsynchronized check above.
        if (cachedUserAgent != null) cachedUserAgent!!
        else try {
            // Only a successful result is cached. After a failure an empty string is returned, and
            // the next call tries again.
            WebSettings.getDefaultUserAgent(context).also { cachedUserAgent = it }
        } catch (t: Throwable) {
            CORE.error(t) { "Couldn't get user agent" }
            ""
        }
    }

    /**
     * Cached value for WebView availability.
     *
     * Initial value is `null`, which means that WebView availability has not been checked yet.
     *
     * After the check, the value is set to `true` or `false` depending on the result.
     */
    @Volatile
    private var cachedWebViewAvailable: Boolean? = null

    /**
     * Checks if the device is connected to the internet.
     * @return True if the device is connected, false otherwise.
     */
    fun isConnected(): Boolean {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("deprecation") val networks = connectivity.allNetworks
        // Every network from allNetworks is inspected, not just the active one. The method returns
        // true at the first connected network, and no networks means false.
        for (network in networks) {
            val networkInfo: NetworkInfo? = connectivity.getNetworkInfo(network)
            if (networkInfo != null && networkInfo.isConnected) {
                return true
            }
        }
        return false
    }

    /**
     * Checks if there is at least one WebView implementation available on the device.
     *
     * @return True if there is at least one WebView implementation available, false otherwise.
     */
    fun isWebViewAvailable(): Boolean =
        if (cachedWebViewAvailable != null) cachedWebViewAvailable!!
        else if (WebViewCompat.getCurrentWebViewPackage(context)?.packageName.isNullOrEmpty()
            .not()
        ) run {
            cachedWebViewAvailable = true
            true
        }
        else try {
            // When no current WebView package name is reported, creating the CookieManager serves
            // as a second probe. Both success and failure are cached, so a failed check is not
            // repeated.
            CookieManager.getInstance()
            cachedWebViewAvailable = true
            true
        } catch (e: Exception) {
            CORE.error(e) { "isWebViewAvailable failed" }
            cachedWebViewAvailable = false
            false
        }

    fun connectionType(): String {
        // Only connectivity type 2 goes on to the cellular subtype lookup; every other type
        // returns "unknown_type" at once.
        if (connectivityType() != 2) {
            return "unknown_type"
        }
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo
            // A null active network leaves state null, which matches no branch and yields
            // "unknown_type".
            @Suppress("DEPRECATION") val state = networkInfo?.subtype
            return if (state != null
                && (state == TelephonyManager.NETWORK_TYPE_GPRS ||
                        state == TelephonyManager.NETWORK_TYPE_EDGE ||
                        state == TelephonyManager.NETWORK_TYPE_CDMA ||
                        state == TelephonyManager.NETWORK_TYPE_1xRTT ||
                        state == TelephonyManager.NETWORK_TYPE_IDEN ||
                        state == TelephonyManager.NETWORK_TYPE_GSM)
            ) {
                "2G"
            } else if (
                state != null
                && (state == TelephonyManager.NETWORK_TYPE_UMTS ||
                        state == TelephonyManager.NETWORK_TYPE_EVDO_0 ||
                        state == TelephonyManager.NETWORK_TYPE_EVDO_A ||
                        state == TelephonyManager.NETWORK_TYPE_HSDPA ||
                        state == TelephonyManager.NETWORK_TYPE_HSUPA ||
                        state == TelephonyManager.NETWORK_TYPE_HSPA ||
                        state == TelephonyManager.NETWORK_TYPE_EVDO_B ||
                        state == TelephonyManager.NETWORK_TYPE_EHRPD ||
                        state == TelephonyManager.NETWORK_TYPE_HSPAP ||
                        state == TelephonyManager.NETWORK_TYPE_TD_SCDMA)
            ) {
                "3G"
            } else if (
                state != null
                && (state == TelephonyManager.NETWORK_TYPE_LTE ||
                        state == TelephonyManager.NETWORK_TYPE_IWLAN ||
                        state == 19)
            ) {
                "4G"
            } else if (
                state != null
                && (state == TelephonyManager.NETWORK_TYPE_NR)
            ) {
                "5G"
            } else {
                "unknown_type"
            }
        } catch (e: Exception) {
            CORE.warn { "Can't get cell connection type: ${e.message}" }
        }

        // Reached only after an exception has been caught and logged above.
        return "unknown_type"
    }

    /**
     * A missing ConnectivityManager and a null result from AppUtils.getConnectionType both map to
     * the value of ConnectionType.NO_CONNECTION.
     */
    fun connectivityType(): Int = ContextCompat
        .getSystemService(context, ConnectivityManager::class.java)
        ?.let { AppUtils.getConnectionType(it) }
        ?.value ?: ConnectionType.NO_CONNECTION.value

    fun uiModeType(): Int {
        val uiMode = context.resources.configuration.uiMode
        // Only the type bits of uiMode are compared. The listed types map to 1 through 7, and
        // anything else, such as an undefined type, gives 0.
        return when (uiMode and Configuration.UI_MODE_TYPE_MASK) {
            Configuration.UI_MODE_TYPE_NORMAL -> 1
            Configuration.UI_MODE_TYPE_DESK -> 2
            Configuration.UI_MODE_TYPE_CAR -> 3
            Configuration.UI_MODE_TYPE_TELEVISION -> 4
            Configuration.UI_MODE_TYPE_APPLIANCE -> 5
            Configuration.UI_MODE_TYPE_WATCH -> 6
            Configuration.UI_MODE_TYPE_VR_HEADSET -> 7
            else -> 0
        }
    }

    /**
     * Get system volume percentage.
     */
    fun systemVolumePercent(): Int = try {
        // A missing AudioManager throws here through !! and, like any other exception, makes the
        // method return 100.
        val audio = ContextCompat.getSystemService(context, AudioManager::class.java)!!
        val maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
        // For example, a current volume of 7 with a maximum of 15 gives 46.66, which toInt
        // truncates to 46.
        val currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        (currentVolume / maxVolume * 100.0f).toInt()
    } catch (e: Exception) {
        CORE.error(e) { "Couldn't get system volume" }
        100
    }

    /**
     * Gets the operating system version.
     */
    fun osVersion(): String = osVersion.value

    /**
     * Gets the language.
     */
    fun language(): String = language.value

    /**
     * Gets the timezone offset in HHMM format.
     */
    fun timezoneOffset(): String = timezoneOffset.value


    fun deviceManufacturerModel(): String = deviceManufacturerModel.value

    fun manufacturer(): String = manufacturer.value

    fun deviceCodeName(): String = deviceCodeName.value

    fun screenHeight(): String = screenHeight.value

    fun screenWidth(): String = screenWidth.value

    fun screenDensity(): Float = screenDensity.value

    fun hasTouchscreen(): Boolean = hasTouchscreen.value

    fun networkOperatorName(): String = networkOperatorName.value

    fun networkOperatorPlmn(): String = networkOperatorPlmn.value

    fun isRooted(): Boolean = isRooted.value

    fun totalMemory(): Long = totalMemory.value

    /**
     * Checks if the device has at least one of the common "su" binaries in its system.
     *
     * @receiver Array of directory paths to search for the "su" binary.
     * @return `true` if the "su" binary is found in any of the provided paths, `false` otherwise.
     */
    private fun Array<String>.hasSuBinary(): Boolean = asSequence().any {
        // Entries without a trailing slash get one, so "/system/bin" and "/system/bin/" both check
        // "/system/bin/su".
        val newBinPath = if (it.endsWith("/")) it else "$it/"
        File("${newBinPath}su").exists()
    }
}
