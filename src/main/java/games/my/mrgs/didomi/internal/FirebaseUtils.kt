/*
 * Passes consent choices to Firebase Analytics through reflection, so this module works whether or
 * not that library is on the classpath. Each call looks up the FirebaseAnalytics instance through
 * getInstance(Context), and ConsentType and ConsentStatus constants are resolved by name. Every
 * reflective step catches Throwable and logs it, so a missing class or method leads to null or a
 * no-op rather than a crash. Callers can check isFirebaseAnalyticsLibAvailable first.
 */
package games.my.mrgs.didomi.internal

import android.content.Context
import android.util.Log
import games.my.mrgs.internal.ReflectUtils

/**
 * Lazy, so the class lookup runs once, on the first call to isFirebaseAnalyticsLibAvailable, and
 * the result is reused.
 */
private val firebaseAnalyticsLibAvailable = lazy { ReflectUtils.isClassAvailable("com.google.firebase.analytics.FirebaseAnalytics") }

private const val FIREBASE_ANALYTICS_CLAZZ = "com.google.firebase.analytics.FirebaseAnalytics"
private const val FIREBASE_ANALYTICS_CONSENT_CLAZZ = "$FIREBASE_ANALYTICS_CLAZZ\$ConsentType"
private const val FIREBASE_ANALYTICS_CONSENT_STATUS_CLAZZ = "$FIREBASE_ANALYTICS_CLAZZ\$ConsentStatus"
private const val FIREBASE_ANALYTICS_TAG = "MRGSDidomi"

/**
 * Returns null when the class or method is absent or the call throws.
 */
private fun getFirebaseAnalyticsInstance(context: Context): Any? {
    var analytics: Any? = null
    try {
        analytics = ReflectUtils.invokeStaticMethod(
           clazz = FIREBASE_ANALYTICS_CLAZZ,
           methodName = "getInstance",
           methodTypes = arrayOf(Context::class.java),
           methodParams = arrayOf(context)
        )
    } catch (error: Throwable) {
        Log.e(FIREBASE_ANALYTICS_TAG, "Couldn't call FirebaseAnalytics#getInstance(Context)", error)
    }
    return analytics
}

/**
 * Maps true to the GRANTED constant and false to DENIED; null if the enum cannot be resolved.
 */
private fun toConsentStatus(granted: Boolean): Any? {
    var consentStatus: Any? = null
    try {
        consentStatus = ReflectUtils.getEnumValue(
           clazz = FIREBASE_ANALYTICS_CONSENT_STATUS_CLAZZ,
           value = if (granted) "GRANTED" else "DENIED"
        )
    } catch (error: Throwable) {
        Log.e(FIREBASE_ANALYTICS_TAG, "Couldn't get FirebaseAnalytics.ConsentStatus", error)
    }
    return consentStatus
}

/**
 * str must match a ConsentType constant name exactly; unknown names are logged and give null.
 */
private fun toConsentType(str: String): Any? {
    var consentType: Any? = null
    try {
        consentType = ReflectUtils.getEnumValue(
           clazz = FIREBASE_ANALYTICS_CONSENT_CLAZZ,
           value = str
        )
    } catch (error: Throwable) {
        Log.e(FIREBASE_ANALYTICS_TAG, "Couldn't get FirebaseAnalytics.ConsentType", error)
    }
    return consentType
}

internal fun isFirebaseAnalyticsLibAvailable(): Boolean = firebaseAnalyticsLibAvailable.value

internal fun setAnalyticsCollectionEnabled(context: Context, enabled: Boolean) {
    try {
        Log.d(FIREBASE_ANALYTICS_TAG, "FirebaseAnalytics#setAnalyticsCollectionEnabled: $enabled")
        ReflectUtils.invokeMethod(
            `object` = getFirebaseAnalyticsInstance(context),
            methodName = "setAnalyticsCollectionEnabled",
            methodTypes = arrayOf(Boolean::class.java),
            methodParams = arrayOf(enabled)
        )
    } catch (error: Throwable) {
        Log.e(FIREBASE_ANALYTICS_TAG, "FirebaseAnalytics#setAnalyticsCollectionEnabled failed, cause: ", error)
    }
}

/**
 * Builds a ConsentType-to-ConsentStatus map: analytics sets ANALYTICS_STORAGE, and ads sets
 * AD_STORAGE, AD_USER_DATA and AD_PERSONALIZATION to one shared status. A constant that cannot be
 * resolved is simply left out; for example, with an SDK lacking AD_USER_DATA, the ads flag still
 * fills the other two keys.
 */
internal fun setConsent(context: Context, analytics: Boolean, ads: Boolean) {
    val params: MutableMap<Any, Any?> = mutableMapOf()

    toConsentStatus(analytics)?.let { consentStatus ->
        toConsentType("ANALYTICS_STORAGE")?.let { consentType ->
            params[consentType] = consentStatus
        }
    }
    toConsentStatus(ads)?.let { consentStatus ->
        toConsentType("AD_STORAGE")?.let { consentType ->
            params[consentType] = consentStatus
        }
        toConsentType("AD_USER_DATA")?.let { consentType ->
            params[consentType] = consentStatus
        }
        toConsentType("AD_PERSONALIZATION")?.let { consentType ->
            params[consentType] = consentStatus
        }
    }

    // Empty when no constant resolved, for instance when the library is absent, so no reflective
    // call is made.
    if (params.isEmpty()) {
        Log.d(FIREBASE_ANALYTICS_TAG, "FirebaseAnalytics#setConsent skipped, cause: params is empty.")
        return
    }

    try {
        Log.d(FIREBASE_ANALYTICS_TAG, "FirebaseAnalytics#setConsent: $params")
        ReflectUtils.invokeMethod(
            `object` = getFirebaseAnalyticsInstance(context),
            methodName = "setConsent",
            methodTypes = arrayOf(Map::class.java),
            methodParams = arrayOf(params)
        )
    } catch (error: Throwable) {
        Log.e(FIREBASE_ANALYTICS_TAG, "FirebaseAnalytics#setConsent failed, cause: ", error)
    }
}
