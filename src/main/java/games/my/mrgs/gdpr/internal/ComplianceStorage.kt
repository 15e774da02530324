/*
 * Persists the user's accepted agreement (version, publisher, advertising choice) and the latest
 * server compliance data in one SharedPreferences file, and reads them back with fallback
 * defaults. saveAgreement and saveCompliance write separate groups of keys, each applied
 * asynchronously, and clear wipes both groups together. getLatestCompliance rebuilds a
 * ComplianceInfo from the raw JSON that saveCompliance stored.
 */
package games.my.mrgs.gdpr.internal

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONException
import org.json.JSONObject

/**
 * Stores agreement and compliance data in shared preferences
 */
internal class ComplianceStorage {

    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(SP, 0)
    }

    fun getPublisher(context: Context): String {
        return getPreferences(context).getString(KEY_PUBLISHER, "") ?: ""
    }

    fun getVersion(context: Context): Int {
        // -1 means no agreement is stored, for example before the first save or after clear.
        return getPreferences(context).getInt(KEY_VERSION, -1)
    }

    /**
     * A value stored as another type makes getLong throw, so the int read is tried next, and 0 is
     * returned if both reads fail.
     */
    fun getServerTime(context: Context): Long {
        return try {
            getPreferences(context).getLong(KEY_SERVER_TIME, 0)
        } catch (e: Exception) {
            // older storage may keep the value as int
            try {
                getPreferences(context).getInt(KEY_SERVER_TIME, 0).toLong()
            } catch (e1: Exception) {
                0
            }
        }
    }

    fun getServerVersion(context: Context): Int {
        return getPreferences(context).getInt(KEY_SERVER_VERSION, 1)
    }

    fun getLatestCompliance(context: Context): ComplianceInfo? {
        return try {
            val compliance = getPreferences(context).getString(KEY_LATEST_COMPLIANCE, null)

            // Missing or empty stored JSON yields null rather than an empty ComplianceInfo;
            // malformed JSON is logged and also yields null.
            if (compliance.isNullOrEmpty()) {
                null
            } else {
                ComplianceInfo(JSONObject(compliance))
            }
        } catch (e: JSONException) {
            Log.e(TAG, "Couldn't read latest compliance")
            null
        }
    }

    fun isAdvertisingAccepted(context: Context): Boolean {
        return getPreferences(context).getBoolean(KEY_ADVERTISING, false)
    }

    fun clear(context: Context) {
        getPreferences(context).edit().clear().apply()
    }

    /**
     * A null publisher or advertising argument leaves the stored value unchanged, while the
     * version is overwritten on every call.
     */
    fun saveAgreement(context: Context, version: Int, publisher: String?, advertising: Boolean?) {
        val editor = getPreferences(context).edit()
        editor.putInt(KEY_VERSION, version)
        if (advertising != null) {
            editor.putBoolean(KEY_ADVERTISING, advertising)
        }
        if (publisher != null) {
            editor.putString(KEY_PUBLISHER, publisher)
        }
        editor.apply()
    }

    fun saveCompliance(context: Context, compliance: ComplianceInfo) {
        val pref = getPreferences(context)

        // The GDPR-applies flag is written only while it reads 0, so once it is 1 later compliance
        // data cannot reset it; a stored 0 is rewritten each time.
        val unset = pref.getInt(KEY_GDPR_APPLIES, 0) == 0

        val editor = pref.edit()
        editor.putInt(KEY_SERVER_VERSION, compliance.agreementVersion)
        editor.putLong(KEY_SERVER_TIME, compliance.agreementTime)
        editor.putString(KEY_LATEST_COMPLIANCE, compliance.json.toString())
        if (unset) {
            editor.putInt(KEY_GDPR_APPLIES, if (compliance.underGDPR) 1 else 0)
        }
        editor.apply()
    }

    private companion object {
        const val TAG = "MRGSGDPR"
        const val SP = "mrgsgdpr"
        const val KEY_PUBLISHER = "publisher"
        const val KEY_VERSION = "version"
        const val KEY_ADVERTISING = "advertising"
        const val KEY_SERVER_TIME = "ServerTime"
        const val KEY_SERVER_VERSION = "ServerVersion"
        const val KEY_LATEST_COMPLIANCE = "latest_compliance"
        const val KEY_GDPR_APPLIES = "MRGS_gdprApplies"
    }
}
