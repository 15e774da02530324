/*
 * Holds the setup options gathered by SetupParamsBuilder as an MRGSUmpSetupParams. The consent
 * sync ID and under-age tag are read back from the wrapped ConsentRequestParameters instead of
 * being stored separately. The timeout, country check, Firebase flags and debug settings are kept
 * in fields.
 */
package games.my.mrgs.ump.internal

import com.google.android.ump.ConsentRequestParameters

import games.my.mrgs.ump.MRGSUmpConsentDebugSettings
import games.my.mrgs.ump.MRGSUmpSetupParams

class ConsentSetupParams(
    val requestParams: ConsentRequestParameters,
    private val timeout: Int,
    val checkCountryBeforeInit: Boolean,
    val firebaseInitializationEnabled: Boolean,
    private val firebaseConsentSettingEnabled: Boolean,
    private val debugSettings: MRGSUmpConsentDebugSettings?
) : MRGSUmpSetupParams() {

    override fun getConsentDebugSettings(): MRGSUmpConsentDebugSettings? = debugSettings

    override fun getConsentSyncId(): String? = requestParams.consentSyncId

    /**
     * Seconds, as passed to SetupParamsBuilder.setInitTimeout, or 0 when that setter was not
     * called.
     */
    override fun getInitTimeout(): Int = timeout

    override fun isCheckCountryBeforeInitEnabled(): Boolean = checkCountryBeforeInit

    override fun isFirebaseConsentSettingEnabled(): Boolean = firebaseConsentSettingEnabled

    override fun isFirebaseInitializationEnabled(): Boolean = firebaseInitializationEnabled

    override fun isTagForUnderAgeOfConsent(): Boolean = requestParams.isTagForUnderAgeOfConsent
}
