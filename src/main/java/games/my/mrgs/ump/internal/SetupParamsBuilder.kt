/*
 * Collects setup options through chained setters, each of which returns the same builder, and
 * turns them into a ConsentSetupParams on build. The sync ID, under-age tag and unwrapped debug
 * settings go straight into a Google ConsentRequestParameters.Builder. The other options wait in
 * fields until build.
 */
package games.my.mrgs.ump.internal

import com.google.android.ump.ConsentRequestParameters

import games.my.mrgs.ump.MRGSUmpConsentDebugSettings
import games.my.mrgs.ump.MRGSUmpSetupParams

class SetupParamsBuilder : MRGSUmpSetupParams.Builder() {

    private val requestBuilder = ConsentRequestParameters.Builder()
    private var consentDebugSettings: MRGSUmpConsentDebugSettings? = null
    /**
     * When the matching setters are not called, build uses a timeout of 0 and leaves all three
     * flags off.
     */
    private var initTimeout = 0
    private var checkCountryBeforeInit = false
    private var firebaseInitializationEnabled = false
    private var firebaseConsentSettingEnabled = false

    /**
     * The request builder is rebuilt on every call, so each result reflects the setter calls made
     * up to that point.
     */
    override fun build(): MRGSUmpSetupParams {
        return ConsentSetupParams(
            requestBuilder.build(),
            initTimeout,
            checkCountryBeforeInit,
            firebaseInitializationEnabled,
            firebaseConsentSettingEnabled,
            consentDebugSettings
        )
    }

    override fun enableFirebaseConsentSetting(enabled: Boolean): MRGSUmpSetupParams.Builder {
        firebaseConsentSettingEnabled = enabled
        return this
    }

    override fun enableFirebaseInitialization(enabled: Boolean): MRGSUmpSetupParams.Builder {
        firebaseInitializationEnabled = enabled
        return this
    }

    override fun setCheckCountryBeforeInit(enabled: Boolean): MRGSUmpSetupParams.Builder {
        checkCountryBeforeInit = enabled
        return this
    }

    /**
     * Keeps the wrapper for getConsentDebugSettings and hands its inner Google settings to the
     * request builder. Null clears both together, so the two copies never disagree.
     */
    override fun setConsentDebugSettings(debugSettings: MRGSUmpConsentDebugSettings?): MRGSUmpSetupParams.Builder {
        if (debugSettings == null) {
            consentDebugSettings = null
            requestBuilder.setConsentDebugSettings(null)
        } else if (debugSettings is ConsentDebugSettingsWrapper) {
            consentDebugSettings = debugSettings
            requestBuilder.setConsentDebugSettings(debugSettings.debugSettings)
        } else {
            // Any other subclass has no inner Google settings to pass on, so only
            // ConsentDebugSettingsWrapper instances are accepted.
            throw IllegalArgumentException("Use MRGSUmpConsentDebugSettings#newBuilder() to create an instance.")
        }

        return this
    }

    override fun setConsentSyncId(consentSyncId: String): MRGSUmpSetupParams.Builder {
        requestBuilder.setConsentSyncId(consentSyncId)
        return this
    }

    override fun setInitTimeout(timeoutSeconds: Int): MRGSUmpSetupParams.Builder {
        initTimeout = timeoutSeconds
        return this
    }

    override fun setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent: Boolean): MRGSUmpSetupParams.Builder {
        requestBuilder.setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent)
        return this
    }
}
