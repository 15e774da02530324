package games.my.mrgs.ump.internal

import com.google.android.ump.ConsentRequestParameters

import games.my.mrgs.ump.MRGSUmpConsentDebugSettings
import games.my.mrgs.ump.MRGSUmpSetupParams

/**
 * The sync ID and under-age tag come from requestParams, so they always match what is sent in the
 * consent request.
 */
class ConsentSetupParams(
    private val requestParams: ConsentRequestParameters,
    private val timeout: Int,
    private val checkCountryBeforeInit: Boolean,
    private val firebaseInitializationEnabled: Boolean,
    private val firebaseConsentSettingEnabled: Boolean,
    private val debugSettings: MRGSUmpConsentDebugSettings?
) : MRGSUmpSetupParams() {

    /**
     * Returns the wrapper passed to the builder, or null if none was set.
     */
    override val consentDebugSettings: MRGSUmpConsentDebugSettings?
        get() = debugSettings

    override val consentSyncId: String?
        get() = requestParams.consentSyncId

    override val initTimeout: Int
        get() = timeout

    override val isCheckCountryBeforeInitEnabled: Boolean
        get() = checkCountryBeforeInit

    override val isFirebaseConsentSettingEnabled: Boolean
        get() = firebaseConsentSettingEnabled

    override val isFirebaseInitializationEnabled: Boolean
        get() = firebaseInitializationEnabled

    override val isTagForUnderAgeOfConsent: Boolean
        get() = requestParams.isTagForUnderAgeOfConsent
}
