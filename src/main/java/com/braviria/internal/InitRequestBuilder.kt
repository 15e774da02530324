/*
 * Builds the data sent with SDK requests by copying a PendingRequest and filling the copy with
 * environment, app, user and config values. applyAppData is the entry point. It gathers an
 * environment map through collectEnvironment, which suspends for the country code and two
 * timestamp reads. It then resolves a device id and hands both to populateRequest, which writes
 * appKey to the GET params and the env, app and conf maps to the POST params. The companion's
 * withRequestId separately stamps a random idRequest onto requests whose type is BRAVIRIA, also on
 * a copy rather than the original.
 */
package com.braviria.internal

import android.app.ActivityManager
import androidx.core.content.ContextCompat
import com.braviria.BraviriaParams
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID

/**
 * Every dependency is read inside the methods on each call, not at construction, so the values
 * sent reflect the moment applyAppData runs.
 */
internal class InitRequestBuilder(
    private val appKey: String,
    private val config: AdConfig,
    private val params: BraviriaParams,
    private val mediationSettings: MediationSettings,
    private val appInfo: AppInstallInfo,
    private val deviceInfo: DeviceInfo,
    private val userInfo: UserIdProvider,
    private val consentManager: ConsentManager,
    private val sessionProvider: BidId<SessionInfo>,
    private val lastKnownImpression: BidId<ImpressionInfo?>,
    private val networkStatsProvider: PrefsHolder
) {
    // Requests to a custom URL are sent as they are; all others get the app, device and config data.
    suspend fun applyAppData(source: PendingRequest): PendingRequest {
        if (source.type == RequestSource.CUSTOM_URL) {
            return source
        }
        // The environment map is gathered before the device id is resolved; this call suspends for
        // the country code and for both timestamp reads.
        val fastLoad = collectEnvironment()
        // When params carry an mrgsDeviceId it is wrapped with limitAdTracking false and the
        // provider is not asked; otherwise the provider's result is used, and a null there ends up
        // as an empty deviceMrgsId.
        val deviceAdId = deviceInfo.params.mrgsDeviceId?.let {
            AdIdInfo(
                limitAdTracking = false,
                id = it
            )
        } ?: deviceInfo.idProviders.fetchAdvertisingId(AdIdType.MRGS_DEVICE_ID)
        // All writes go to this PendingRequest, and a new PendingRequest is built from it.
        val copy = PendingRequest(source)
        // The env map is stored into the copy's POST params as the same map object, not a
        // snapshot.
        populateRequest(fastLoad, deviceAdId, copy)
        return copy
    }

    /**
     * Fixed keys are filled first; session keys are always added after them, while impression,
     * country and ad id keys are added only when data exists, so a missing key means no data
     * rather than an empty value.
     */
    private suspend fun collectEnvironment(): MutableMap<String, Any?> {
        // The country code is fetched once, before the map is built; a null or empty result leaves
        // deviceCountryGms out.
        val isoCode = deviceInfo.googleStore.fetchCountryCode()
        return mutableMapOf<String, Any?>(
            "sdkVersion" to "0.2.2",
            "sdkVersionCode" to 13,
            "appBundle" to appInfo.packageName,
            "appInstallerName" to appInfo.installerName,
            "idAppInstance" to appInfo.instanceId,
            // Stored in milliseconds, sent in seconds; -1 means unknown.
            "appInstallTimestamp" to (appInfo.prefsProvider.value.getLong(
                "appInstallTimestamp",
                -1
            ).let { if (it != -1L) it / 1000 else it }),
            "appVersion" to appInfo.versionName,
            "appBuild" to appInfo.packageInfo,
            "appLang" to appInfo.language,
            "deviceFreeAppRam" to (Runtime.getRuntime().let {
                // Free heap headroom is the maximum heap minus the heap in use, e.g. max 256 MB,
                // total 64 MB, free 16 MB gives 256 - (64 - 16) = 208 MB.
                it.maxMemory() - (it.totalMemory() - it.freeMemory())
            }),
            "deviceModel" to deviceInfo.deviceManufacturerModel(),
            "deviceManufacturer" to deviceInfo.manufacturer(),
            "deviceCodename" to deviceInfo.deviceCodeName(),
            "deviceScreenHeight" to deviceInfo.screenHeight(),
            "deviceScreenWidth" to deviceInfo.screenWidth(),
            "deviceHasTouchscreen" to deviceInfo.hasTouchscreen(),
            "deviceScreenDensity" to deviceInfo.screenDensity().toFloat(),
            "deviceSystemVolume" to deviceInfo.systemVolumePercent(),
            "osName" to "Android",
            "deviceIsRooted" to deviceInfo.isRooted(),
            "deviceUserAgent" to deviceInfo.userAgent(),
            "deviceOperatorName" to deviceInfo.networkOperatorName(),
            "deviceOperatorPlmn" to deviceInfo.networkOperatorPlmn(),
            "osVersion" to deviceInfo.osVersion(),
            "osLang" to deviceInfo.language(),
            "osTimezone" to deviceInfo.timezoneOffset(),
            "deviceScreenOrientation" to AppUtils.getScreenOrientation(deviceInfo.context.resources).value,
            "deviceConnectionType" to deviceInfo.connectivityType(),
            "deviceCellConnectionType" to deviceInfo.connectionType(),
            "deviceUiMode" to deviceInfo.uiModeType(),
            "webviewEnabled" to deviceInfo.isWebViewAvailable(),
            "deviceMaxRam" to deviceInfo.totalMemory().toLong(),
            "deviceFreeRam" to (ContextCompat.getSystemService(deviceInfo.context, ActivityManager::class.java)?.let {
                // getMemoryInfo fills the new MemoryInfo in place; if no ActivityManager is
                // returned the value falls back to 0.
                ActivityManager.MemoryInfo()
                    .also(it::getMemoryInfo)
                    .availMem
            } ?: 0L),
            "envTcfGdprApplies" to consentManager.isGdprApplies(),
            "envTcfConsentString" to consentManager.prefsProvider.value.let {
                // The TCF v2 key is tried first, then the older consent key, and an empty string
                // is sent when neither is stored.
                it.getString("IABTCF_TCString", null) ?: it.getString("IABConsent_ConsentString", null) ?: ""
            },
            "envGppSectionsApplies" to consentManager.prefsProvider.value.getString("IABGPP_GppSID", null)
                .orEmpty(),
            "envUsPrivacyConsentString" to consentManager.prefsProvider.value.getString("IABUSPrivacy_String", null)
                .orEmpty(),
            "envGppConsentString" to consentManager.prefsProvider.value.getString("IABGPP_HDR_GppString", null).orEmpty()
        ).apply {
            // Session fields are read from one get() call, so all six come from the same
            // SessionInfo.
            sessionProvider.get().let { info ->
                this["idSession"] = info.id
                this["sessionStart"] = info.start
                this["sessionAdsShown"] = info.adsShown
                this["sessionAdsErrors"] = info.adsErrors
                this["sessionAdsMaxPrice"] = info.maxPrice
                this["sessionAdsAvgPrice"] = info.avgPrice
            }
            // Impression keys appear only when a last impression exists; its nullable strings are
            // sent as empty strings, while price and timestamp are sent as they are.
            lastKnownImpression.get()?.let { ad ->
                this["lastAdPrice"] = ad.price
                this["lastAdPrecision"] = ad.precision.orEmpty()
                this["lastAdNetworkName"] = ad.networkName.orEmpty()
                this["lastAdCustomSdkNetworkName"] = ad.customSdkNetworkName.orEmpty()
                this["lastAdTs"] = ad.timestamp
            }
            // Each timestamp read runs on the io dispatcher and the map is written only after it
            // returns, so the server and client reads run one after the other.
            withContext(CoroutineDispatchers.io.value) { networkStatsProvider.lastServerTimestamp() }.let {
                this["tsLastServer"] = it
            }
            withContext(CoroutineDispatchers.io.value) { networkStatsProvider.lastClientTimestamp() }.let {
                this["tsLastClient"] = it
            }
            isoCode?.takeIf { it.isNotEmpty() }?.let { this["deviceCountryGms"] = it }
            // Secondary ids (ASID, ODID) are only asked for when the matching ad id provider is supported.
            deviceInfo.idProviders.let { ids ->
                if (ids.isSupported(AdIdType.GAID)) {
                    // deviceHasGms reflects provider support only; a supported provider that
                    // returns no GAID still yields true, with deviceGaid and appLatStatus left
                    // out.
                    this["deviceHasGms"] = true
                    ids.fetchAdvertisingId(AdIdType.GAID)?.let { id ->
                        this["deviceGaid"] = id.id
                        this["appLatStatus"] = id.limitAdTracking
                    }
                    ids.fetchAdvertisingId(AdIdType.ASID)?.let { this["deviceAsid"] = it.id }
                } else {
                    this["deviceHasGms"] = false
                }
                // Same pattern as GAID, with OAID and ODID written under the Hms-suffixed keys.
                if (ids.isSupported(AdIdType.OAID)) {
                    this["deviceHasHms"] = true
                    ids.fetchAdvertisingId(AdIdType.OAID)?.let { id ->
                        this["deviceOaid"] = id.id
                        this["appLatStatusHms"] = id.limitAdTracking
                    }
                    ids.fetchAdvertisingId(AdIdType.ODID)?.let { this["deviceOdid"] = it.id }
                } else {
                    this["deviceHasHms"] = false
                }
                // AFID has no secondary id, so only the flag, the id and its limit-ad-tracking
                // status are written.
                if (ids.isSupported(AdIdType.AFID)) {
                    this["deviceHasAf"] = true
                    ids.fetchAdvertisingId(AdIdType.AFID)?.let { id ->
                        this["deviceAfid"] = id.id
                        this["appLatStatusAf"] = id.limitAdTracking
                    }
                } else {
                    this["deviceHasAf"] = false
                }
            }
        }
    }

    /**
     * Writes into the given request in place; appKey is set in both the GET and the POST params.
     */
    private fun populateRequest(
        env: MutableMap<String, Any?>,
        adId: AdIdInfo?,
        request: PendingRequest
    ) {
        request.getParams["appKey"] = appKey
        with(request.postParams) {
            this["appKey"] = appKey
            this["env"] = env
            // Nullable user and params strings are flattened to empty strings, and deviceMrgsId
            // takes the id resolved in applyAppData.
            this["app"] = mapOf(
                "idAppUser" to userInfo.getMrgsUserId().orEmpty(),
                "appUserEmail" to userInfo.email.orEmpty(),
                "idAppUserMyGames" to userInfo.getMyGamesUserId().orEmpty(),
                "appUserGender" to userInfo.gender.id,
                "appUserAge" to userInfo.age,
                "deviceMrgsId" to (adId?.id ?: ""),
                "deviceAndroidId" to params.deviceAndroidId.orEmpty(),
                "deviceImei" to params.deviceImei.orEmpty(),
                "deviceMac" to params.deviceMac.orEmpty(),
                "appConsentString" to params.consentString.orEmpty(),
                "appTcfGdprApplies" to params.tcfGdprApplies,
                "appTcfConsentString" to params.tcfConsentString.orEmpty(),
                "appGppSectionsApplies" to params.gppSectionsApplies.orEmpty(),
                "appGppConsentString" to params.gppConsentString.orEmpty(),
                "appUsPrivacyConsentString" to params.usPrivacyConsentString.orEmpty(),
                "appIsAgeRestrictedUser" to params.isAgeRestrictedUser,
                "mediationConsentString" to mediationSettings.consentString.orEmpty(),
                "mediationUsPrivacyConsentString" to mediationSettings.usPrivacyConsentString,
                "mediationTcfGdprApplies" to mediationSettings.tcfGdprApplies,
                "mediationIsAgeRestrictedUser" to mediationSettings.isAgeRestrictedUser
            )
            // Each conf value comes from local config or from remoteConfig, with the literal
            // default used when remoteConfig or its field is null. For example, with no remote
            // config eventsMaxRetries is 100 and eventsRetryTimeout is 120000. After that, any
            // publicJson key overrides these, so a publicJson eventsMaxRetries of 5 is what gets
            // sent.
            this["conf"] = JSONObject().apply<JSONObject> {
                this.put("debugEnabled", config.debugEnabled)
                this.put("debugRemoteEnabled", config.remoteConfig?.debugRemoteEnabled ?: false)
                this.put("apiHost", config.apiHost)
                this.put("apiUrlPrefix", config.apiUrlPrefix)
                this.put("sessionTimeout", config.sessionTimeout)
                this.put("prefetchTimeout", config.prefetchTimeout)
                this.put("backgroundUrlTimeout", config.remoteConfig?.backgroundUrlTimeout ?: 60000L)
                this.put("eventsTimeout", config.remoteConfig?.eventsTimeout ?: 60000L)
                this.put("eventsMaxRetries", config.remoteConfig?.eventsMaxRetries ?: 100)
                this.put("eventsRetryTimeout", config.remoteConfig?.eventsRetryTimeout ?: 120000L)
                this.put("eventsBackgroundUrlErrorsEnabled", config.remoteConfig?.eventsBackgroundUrlErrorsEnabled ?: false)
                this.put("eventsErrorServerCallEnabled", config.remoteConfig?.eventsErrorServerCallEnabled ?: false)
                this.put("eventsIsViewEnabled", config.remoteConfig?.eventsIsViewEnabled ?: false)
                this.put("eventsTemplateReadyTimeout", config.eventsTemplateReadyTimeout)
                this.put("prefetchFileRequestRetries", config.remoteConfig?.prefetchFileRequestRetries ?: 2)
                this.put("prefetchFileRequestTimeout", config.remoteConfig?.prefetchFileRequestTimeout ?: 60000L)
                this.put("adCacheFileRequestRetries", config.remoteConfig?.adCacheFileRequestRetries ?: 4)
                this.put("adCacheFileRequestTimeout", config.remoteConfig?.adCacheFileRequestTimeout ?: 120000L)
                this.put("omidPartnerName", config.remoteConfig?.omidPartnerName ?: "Braviria")
                this.put("omidPartnerVersion", config.remoteConfig?.omidPartnerVersion ?: "1.5.0")
            }.apply {
                // Remote public config entries are copied on top of the values above.
                (config.remoteConfig?.publicJson ?: JSONObject()).keys().forEach { k -> this.put(k, (config.remoteConfig?.publicJson ?: JSONObject()).get(k)) }
            }
        }
    }

    companion object {
        // Only requests built by the SDK itself get a fresh request id.
        fun withRequestId(source: PendingRequest): PendingRequest {
            // Requests of any other type are returned as the same instance, with no id added.
            return if (source.type != RequestSource.BRAVIRIA) {
                source
            } else {
                // The inner copy receives the id and the outer copy is built from it, so the
                // source is never modified; each call draws a new UUID.
                PendingRequest(PendingRequest(source).apply { setRequestId() })
            }
        }

        private fun PendingRequest.setRequestId() {
            // UUID.randomUUID gives a random type 4 UUID, so two calls on the same request produce
            // different ids.
            postParams["idRequest"] = UUID.randomUUID().toString()
        }
    }
}
