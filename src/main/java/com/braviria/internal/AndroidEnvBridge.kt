/*
 * Gives JavaScript in a WebView read access to session, device, app, user, consent and
 * configuration data, plus a few callbacks into the native view state. The JsBridge base receives
 * the two names passed to its constructor. getParameter and getConfig map a string key to a value
 * from the injected holders, convert any non-null result with toString, and return null after a
 * warning for unknown keys. tap and templateReady post events to viewModel, while
 * getScreenSafeAreas and getSystemVolume read its current state. Methods marked
 * JavascriptInterface are invoked by the WebView on a background thread, not the main thread.
 */
package com.braviria.internal

import android.app.ActivityManager
import android.webkit.JavascriptInterface
import androidx.core.content.ContextCompat
import com.braviria.BraviriaParams
import com.braviria.internal.logger.Logger
import org.json.JSONObject

/**
 * Each constructor dependency is read only when a matching key is requested, so values reflect the
 * holders' state at call time rather than at construction.
 */
internal class AndroidEnvBridge(
    private val params: BraviriaParams,
    private val config: AdConfig,
    private val mediationSettings: MediationSettings,
    private val appInfo: AppInstallInfo,
    private val userInfo: UserIdProvider,
    private val consentManager: ConsentManager,
    private val deviceInfo: DeviceInfo,
    private val networkStatsProvider: PrefsHolder,
    private val sessionManager: SessionManager,
) : JsBridge("APTEnvAndroid", "APTEnv") {

    @JavascriptInterface
    fun debug(msg: String, timestamp: Long) {
        // A zero or negative timestamp from JavaScript is replaced by the current time, so a
        // caller passing 0 gets the log entry stamped with now.
        val ts = if (timestamp > 0) timestamp else System.currentTimeMillis()
        // Checking isEnabled first skips building the interpolated message when logging is off.
        if (CompositeLogger.isEnabled()) {
            CompositeLogger.log(
                AdsLogger.ADS.tag,
                Logger.Level.DEBUG,
                "[APTEnv] debug: $msg",
                ts
            )
        }
    }

    /**
     * The trailing ?.toString() means JavaScript always gets a String or null: booleans arrive as
     * "true"/"false", numbers as their decimal text, and sdkVersionCode as "13". Branches that
     * produce null are unknown keys, a missing lastAd, and absent id providers for the id keys.
     * The three LAT status keys default to true when their provider is missing.
     * envTcfConsentString reads IABTCF_TCString first and falls back to IABConsent_ConsentString
     * only when the first key is absent.
     */
    @JavascriptInterface
    fun getParameter(name: String): String? =
        when (name) {
            "sessionStart" -> sessionManager.session.start
            "sessionAdsShown" -> sessionManager.session.adsShown
            "sessionAdsMaxPrice" -> sessionManager.session.maxPrice
            "sessionAdsAvgPrice" -> sessionManager.session.avgPrice
            "sessionAdsErrors" -> sessionManager.session.adsErrors
            "tsLastClient" -> networkStatsProvider.lastClientTimestamp()
            "tsLastServer" -> networkStatsProvider.lastServerTimestamp()

            "deviceManufacturer" -> deviceInfo.manufacturer()
            "deviceOperatorPlmn" -> deviceInfo.networkOperatorPlmn()
            "deviceModel" -> deviceInfo.deviceManufacturerModel()
            "deviceOperatorName" -> deviceInfo.networkOperatorName()
            "deviceCodename" -> deviceInfo.deviceCodeName()
            "deviceUserAgent" -> deviceInfo.userAgent()
            "osVersion" -> deviceInfo.osVersion()
            "osTimezone" -> deviceInfo.timezoneOffset()
            "osName" -> "Android"
            "osLang" -> deviceInfo.language()
            "deviceScreenDensity" -> deviceInfo.screenDensity()
            "deviceCellConnectionType" -> deviceInfo.connectionType()
            "deviceScreenWidth" -> deviceInfo.screenWidth()
            "deviceConnectionType" -> deviceInfo.connectivityType()
            "deviceScreenHeight" -> deviceInfo.screenHeight()
            "deviceCountryGms" -> deviceInfo.googleStore.countryCode
            "deviceHasTouchscreen" -> deviceInfo.hasTouchscreen()
            "deviceIsRooted" -> deviceInfo.isRooted()
            "deviceFreeRam" -> {
                // getSystemService can return null, so the lookup is checked before use.
                val manager = ContextCompat.getSystemService(deviceInfo.context, ActivityManager::class.java)
                if (manager != null) {
                    // getMemoryInfo fills the MemoryInfo object it is given rather than returning
                    // a new one, so the empty instance must be created first.
                    val info = ActivityManager.MemoryInfo()
                    manager.getMemoryInfo(info)
                    // availMem is system-wide available memory in bytes, not this app's share.
                    info.availMem
                } else {
                    // Without an ActivityManager the value reported is 0 rather than null, so
                    // JavaScript sees "0".
                    0L
                }
            }
            "deviceMaxRam" -> deviceInfo.totalMemory()
            "deviceFreeAppRam" -> {
                // Heap still available to this process
                val runtime = Runtime.getRuntime()
                // Used heap is the part of the currently allocated heap that is not free; for
                // example, total 64 MB and free 16 MB gives 48 MB used.
                val usedMemory = runtime.totalMemory() - runtime.freeMemory()
                // Subtracting used heap from the heap ceiling gives the room left before the
                // limit; with max 256 MB and 48 MB used this reports 208 MB, in bytes.
                runtime.maxMemory() - usedMemory
            }
            "deviceScreenOrientation" -> AppUtils.getScreenOrientation(deviceInfo.context.resources).value
            "webviewEnabled" -> deviceInfo.isWebViewAvailable()
            "mediationIsAgeRestrictedUser" -> mediationSettings.isAgeRestrictedUser
            "mediationConsentString" -> mediationSettings.consentString
            "mediationTcfGdprApplies" -> mediationSettings.tcfGdprApplies
            "mediationUsPrivacyConsentString" -> mediationSettings.usPrivacyConsentString

            "appVersion" -> appInfo.versionName
            "appInstallTimestamp" -> {
                // Stored in milliseconds, reported in seconds; -1 means unknown
                val installTimestamp = appInfo.prefsProvider.value.getLong("appInstallTimestamp", -1L)
                // Integer division truncates, so 5500 ms becomes 5 s; the -1 sentinel is passed
                // through unchanged so it is not turned into 0.
                if (installTimestamp != -1L) installTimestamp / 1000 else installTimestamp
            }
            "idAppInstance" -> appInfo.instanceId
            "appInstallerName" -> appInfo.installerName
            "appBundle" -> appInfo.packageName
            "appBuild" -> appInfo.packageInfo
            "appLang" -> appInfo.language
            "appUserAge" -> userInfo.age
            "appUserGender" -> userInfo.gender.id
            "appUserEmail" -> userInfo.email
            "idAppUser" -> userInfo.getMrgsUserId()
            "envTcfGdprApplies" -> consentManager.isGdprApplies()
            "envTcfConsentString" ->
                consentManager.prefsProvider.value.getString("IABTCF_TCString", null)
                ?: consentManager.prefsProvider.value.getString("IABConsent_ConsentString", null)
            "envUsPrivacyConsentString" ->
                consentManager.prefsProvider.value.getString("IABUSPrivacy_String", null)
            "deviceAndroidId" -> params.deviceAndroidId
            "deviceImei" -> params.deviceImei
            "deviceMac" -> params.deviceMac
            "appConsentString" -> params.consentString
            "appTcfConsentString" -> params.tcfConsentString
            "appTcfGdprApplies" -> params.tcfGdprApplies
            "appUsPrivacyConsentString" -> params.usPrivacyConsentString
            "appLatStatus" ->
                deviceInfo.idProviders.providers[AdIdType.GAID]?.isLimitAdTrackingEnabled() ?: true
            "appIsAgeRestrictedUser" -> params.isAgeRestrictedUser
            "envGppConsentString" ->
                consentManager.prefsProvider.value.getString("IABGPP_HDR_GppString", null)
            "envGppSectionsApplies" ->
                consentManager.prefsProvider.value.getString("IABGPP_GppSID", null)
            "appGppConsentString" -> params.gppConsentString
            "appGppSectionsApplies" -> params.gppSectionsApplies
            "appLatStatusAf" ->
                deviceInfo.idProviders.providers[AdIdType.AFID]?.isLimitAdTrackingEnabled() ?: true
            "appLatStatusHms" ->
                deviceInfo.idProviders.providers[AdIdType.OAID]?.isLimitAdTrackingEnabled() ?: true
            "lastAdTs" -> sessionManager.lastAd?.timestamp
            "lastAdCustomSdkNetworkName" -> sessionManager.lastAd?.customSdkNetworkName
            "lastAdNetworkName" -> sessionManager.lastAd?.networkName
            "lastAdPrecision" -> sessionManager.lastAd?.precision
            "lastAdPrice" -> sessionManager.lastAd?.price
            "idAppUserMyGames" -> userInfo.getMyGamesUserId()
            "deviceMrgsId" ->
                deviceInfo.params.mrgsDeviceId
                ?: deviceInfo.idProviders.providers[AdIdType.MRGS_DEVICE_ID]?.adId
            "deviceAsid" -> deviceInfo.idProviders.providers[AdIdType.ASID]?.adId
            "deviceOaid" -> deviceInfo.idProviders.providers[AdIdType.OAID]?.adId
            "deviceOdid" -> deviceInfo.idProviders.providers[AdIdType.ODID]?.adId
            "deviceAfid" -> deviceInfo.idProviders.providers[AdIdType.AFID]?.adId
            "deviceGaid" -> deviceInfo.idProviders.providers[AdIdType.GAID]?.adId
            "deviceSystemVolume" -> deviceInfo.systemVolumePercent()
            "deviceUiMode" -> deviceInfo.uiModeType()
            "idSession" -> sessionManager.session.id
            "deviceHasHms" -> deviceInfo.idProviders.isSupported(AdIdType.OAID)
            "deviceHasAf" -> deviceInfo.idProviders.isSupported(AdIdType.AFID)
            "deviceHasGms" -> deviceInfo.idProviders.isSupported(AdIdType.GAID)
            "sdkVersion" -> "0.2.2"
            "sdkVersionCode" -> 13
            else -> {
                // The message is built in a lambda, so string formatting runs only if the logger
                // evaluates it.
                AdsLogger.ADS.warn { "APTEnv#getParameter unknown key: $name" }
                // Returning null here leaves the toString call with nothing to convert, so
                // JavaScript receives null for unknown names.
                null
            }
        }?.toString()

    /**
     * Keys backed by remoteConfig use a built-in default when remoteConfig is null or its field is
     * null; for example, adCacheFileRequestRetries yields "4" without a remote config. Keys read
     * straight from config have no fallback. Every result is returned as its toString text.
     */
    @JavascriptInterface
    fun getConfig(name: String): String? =
        when (name) {
            "apiHost" -> config.apiHost
            "apiUrlPrefix" -> config.apiUrlPrefix
            // Remote values fall back to built-in defaults
            "adCacheFileRequestRetries" -> config.remoteConfig?.adCacheFileRequestRetries ?: 4
            "adCacheFileRequestTimeout" -> config.remoteConfig?.adCacheFileRequestTimeout ?: 120000L
            "backgroundUrlTimeout" -> config.remoteConfig?.backgroundUrlTimeout ?: 60000L
            "debugRemoteEnabled" -> config.remoteConfig?.debugRemoteEnabled ?: false
            "debugEnabled" -> config.debugEnabled
            "prefetchFileRequestRetries" -> config.remoteConfig?.prefetchFileRequestRetries ?: 2
            "eventsErrorServerCallEnabled" -> config.remoteConfig?.eventsErrorServerCallEnabled ?: false
            "eventsRetryTimeout" -> config.remoteConfig?.eventsRetryTimeout ?: 120000L
            "eventsTimeout" -> config.remoteConfig?.eventsTimeout ?: 60000L
            "prefetchFileRequestTimeout" -> config.remoteConfig?.prefetchFileRequestTimeout ?: 60000L
            "prefetchTimeout" -> config.prefetchTimeout
            "eventsIsViewEnabled" -> config.remoteConfig?.eventsIsViewEnabled ?: false
            "eventsTemplateReadyTimeout" -> config.eventsTemplateReadyTimeout
            "sessionTimeout" -> config.sessionTimeout
            "eventsMaxRetries" -> config.remoteConfig?.eventsMaxRetries ?: 100
            "eventsBackgroundUrlErrorsEnabled" -> config.remoteConfig?.eventsBackgroundUrlErrorsEnabled ?: false
            else -> {
                // Unknown config names are logged and answered with null rather than an exception,
                // so a JavaScript typo fails quietly.
                AdsLogger.ADS.warn { "APTEnv#getConfig unknown key: $name" }
                null
            }
        }?.toString()

    /**
     * Screen coordinates from JavaScript are wrapped in a JsFloatEvent and handed to viewModel
     * without any range check.
     */
    @JavascriptInterface
    fun tap(x: Int, y: Int) {
        viewModel.postEvent(JsFloatEvent(x, y))
    }

    /**
     * Returns the four safe-area edges as a JSON object string with keys top, right, bottom and
     * left, since the bridge passes strings rather than objects.
     */
    @JavascriptInterface
    fun getScreenSafeAreas() = JSONObject().apply {
        // Reading bounds once keeps all four edges from the same object even if viewModel replaces
        // it during the call.
        val b = viewModel.bounds
        put("top", b.top)
        put("right", b.right)
        put("bottom", b.bottom)
        put("left", b.left)
    }.toString()

    /**
     * Returns the volume already held by viewModel, while the deviceSystemVolume parameter instead
     * goes through deviceInfo.
     */
    @JavascriptInterface
    fun getSystemVolume(): Int = viewModel.volumePercent

    @JavascriptInterface
    fun templateReady() {
        // A JsEvent carries no payload; posting it signals that the template has finished loading.
        viewModel.postEvent(JsEvent())
    }
}
