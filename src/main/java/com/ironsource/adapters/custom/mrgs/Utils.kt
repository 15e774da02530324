/*
 * Builds the settings map used for MRGS advert loads. createAdsSettings first waits for
 * fetchTrackingStatus to classify the advertising id. It then adds consent values read from shared
 * preferences and hands the map to the callback from within that completion. A consent entry is
 * added only when its preference exists, or, for strings, when it is non-empty, so absent values
 * are left out rather than sent as zero or empty.
 */
package com.ironsource.adapters.custom.mrgs

import android.content.Context
import android.preference.PreferenceManager

import games.my.mrgs.internal.identifier.AdvertisingIdentifierSource
import games.my.mrgs.internal.identifier.AndroidIdentifierManager
import games.my.mrgs.internal.utils.ThreadUtils

private const val KEY_TRACKING_STATUS = "attConsent"
private const val KEY_TCF_GDPR_APPLIES = "tcfGdprApplies"
private const val KEY_IAB_TCF_GDPR_APPLIES = "IABTCF_gdprApplies"
private const val KEY_MRGS_GDPR_APPLIES = "mrgsGdprApplies"
private const val KEY_MRGS__GDPR_APPLIES = "MRGS_gdprApplies"

private const val KEY_CONSENT_STRING = "tcfString"
private const val KEY_IAB_TCF_TC_STRING = "IABTCF_TCString"

private const val KEY_PRIVACY_STRING = "usPrivacyString"
private const val KEY_IAB_US_PRIVACY_STRING = "IABUSPrivacy_String"

const val KEY_INSTANCE_ID = "isrcInstanceId"
const val KEY_WATERFALL_ID = "isrcWaterfallId"
const val KEY_AD_UNIT = "isrcAdUnit"


private const val PREFS_NAME_MRGS_GDPR = "mrgsgdpr"

/**
 * The callback is invoked from inside the block that fetchTrackingStatus passes to
 * ThreadUtils.invokeInBackground.
 */
internal fun createAdsSettings(context: Context, callback: (MutableMap<String, Any?>) -> Unit) {
    val idClient = AndroidIdentifierManager.getInstance()

    fetchTrackingStatus(context, idClient) {
        val adsSettings = mutableMapOf<String, Any?>()

        // Always present, since complete is only ever called with a TrackingStatus string.
        adsSettings[KEY_TRACKING_STATUS] = it

        getTcfGdprApplies(context)?.let { tcfGdprApplies ->
            adsSettings[KEY_TCF_GDPR_APPLIES] = tcfGdprApplies
        }

        getMrgsGdprApplies(context)?.let { mrgsGdprApplies ->
            adsSettings[KEY_MRGS_GDPR_APPLIES] = mrgsGdprApplies
        }

        getConsentString(context).takeIf { tcString ->
            tcString.isNotEmpty()
        }?.let { tcString ->
            adsSettings[KEY_CONSENT_STRING] = tcString
        }

        getPrivacyString(context).takeIf { usPrivacy ->
            usPrivacy.isNotEmpty()
        }?.let { usPrivacy ->
            adsSettings[KEY_PRIVACY_STRING] = usPrivacy
        }

        callback(adsSettings)
    }
}

private fun fetchTrackingStatus(
    context: Context,
    idClient: AdvertisingIdentifierSource,
    complete: (String) -> Unit
) {
    ThreadUtils.invokeInBackground {
        // Any exception from the identifier lookup yields unknown rather than propagating.
        try {
            val adInfo = idClient.getAdvertisingInfo(context)
            if (adInfo == null) {
                complete(TrackingStatus.UNKNOWN.status)
                return@invokeInBackground
            }

            val advertisingId = adInfo.id

            // An empty id, an id contained in INVALID_IDS, or limited ad tracking each yield restricted.
            if (advertisingId.isNullOrEmpty() || AdvertisingIdentifierSource.INVALID_IDS.contains(advertisingId) || adInfo.isLimitAdTrackingEnabled) {
                complete(TrackingStatus.RESTRICTED.status)
            } else {
                complete(TrackingStatus.AUTHORIZED.status)
            }
        } catch (e: Exception) {
            complete(TrackingStatus.UNKNOWN.status)
        }
    }
}

private fun getTcfGdprApplies(context: Context): Int? {
    val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    // contains is checked first because getInt would return the default 0 for a missing key, which
    // would read as GDPR not applying; returning null lets the caller omit the key.
    return if (prefs.contains(KEY_IAB_TCF_GDPR_APPLIES)) {
        prefs.getInt(KEY_IAB_TCF_GDPR_APPLIES, 0)
    } else {
        null
    }
}

private fun getMrgsGdprApplies(context: Context): Int? {
    // Reads a private preferences file of its own, unlike the IAB values kept in the default
    // preferences.
    val prefs = context.getSharedPreferences(PREFS_NAME_MRGS_GDPR, Context.MODE_PRIVATE)

    return if (prefs.contains(KEY_MRGS__GDPR_APPLIES)) {
        prefs.getInt(KEY_MRGS__GDPR_APPLIES, 0)
    } else {
        null
    }
}

private fun getConsentString(context: Context): String {
    val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    // A missing key yields an empty string, which createAdsSettings treats as absent.
    return prefs.getString(KEY_IAB_TCF_TC_STRING, "") ?: ""
}

private fun getPrivacyString(context: Context): String {
    val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    return prefs.getString(KEY_IAB_US_PRIVACY_STRING, "") ?: ""
}
