/*
 * Keeps one JSON string under the key tcfCache in private SharedPreferences, holding the TCF type
 * and optional AppsFlyer consent flags. write replaces the whole entry each time, so writing
 * without consent drops consent stored earlier. readConsent and readTCFType each re-read and
 * re-parse that string. They return null when it is absent, empty or unparsable, or when it holds
 * no usable value.
 */
package games.my.mrgs.analytics.internal

import android.content.Context
import android.content.SharedPreferences
import com.appsflyer.AppsFlyerConsent
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.utils.optBooleanOrNull
import org.json.JSONObject

/**
 * AppsFlyer consent and TCF type storage
 */
internal class Storage(private val context: Context) {
    private fun prefs(): SharedPreferences =
        context.getSharedPreferences("mrgservice.comon.analytics_shared_preferences", Context.MODE_PRIVATE)
    /**
     * True whenever the key exists, even if the stored string is empty or unparsable, so it can
     * disagree with the read methods.
     */
    fun hasTctCache(): Boolean = prefs().getString("tcfCache", null) != null
    fun readConsent(): AppsFlyerConsent? {
        val data = prefs().getString("tcfCache", null)
        return if (!data.isNullOrEmpty()) {
            try {
                val json = JSONObject(data)
                // An entry written without a consent object lacks this key, so the result is null
                // rather than a consent with every flag unset.
                if (!json.has("user_subject_to_gdpr")) return null
                AppsFlyerConsent(
                    json.optBooleanOrNull("user_subject_to_gdpr"),
                    json.optBooleanOrNull("data_usage"),
                    json.optBooleanOrNull("ads_personalization"),
                    json.optBooleanOrNull("ad_storage")
                )
            } catch (e: Exception) {
                MRGSLog.d("MRGSAppsFlyer error, couldn't read consent: $e")
                null
            }
        } else null
    }
    fun readTCFType(): TCFType? {
        val data = prefs().getString("tcfCache", null)
        return if (!data.isNullOrEmpty()) {
            try {
                // optString returns an empty string when tcfType is absent, which matches neither
                // value and falls into the else branch.
                when (val tcfType = JSONObject(data).optString("tcfType")) {
                    TCFType.AUTOMATIC.value -> TCFType.AUTOMATIC
                    TCFType.MANUAL.value -> TCFType.MANUAL
                    else -> {
                        MRGSLog.d("MRGSAppsFlyer error, unknown tcf type: $tcfType")
                        null
                    }
                }
            } catch (e: Exception) {
                MRGSLog.d("MRGSAppsFlyer error, couldn't read tcf type: $e")
                null
            }
        } else null
    }

    /**
     * JvmOverloads gives Java callers a one-argument write(type). Null consent flags are stored as
     * JSON null, so their keys still exist for readConsent.
     */
    @JvmOverloads
    fun write(type: TCFType, consent: AppsFlyerConsent? = null) {
        val json = JSONObject().also {
            it.put("tcfType", type.value)
            if (consent != null) {
                it.put("user_subject_to_gdpr", consent.isUserSubjectToGDPR ?: JSONObject.NULL)
                it.put("data_usage", consent.hasConsentForDataUsage ?: JSONObject.NULL)
                it.put("ads_personalization", consent.hasConsentForAdsPersonalization ?: JSONObject.NULL)
                it.put("ad_storage", consent.hasConsentForAdStorage ?: JSONObject.NULL)
            }
        }
        val editor = prefs().edit()
        editor.putString("tcfCache", json.toString())
        // apply writes to disk asynchronously, while later reads in the same process already see
        // the new value.
        editor.apply()
    }
}
