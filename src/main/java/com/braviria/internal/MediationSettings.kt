package com.braviria.internal

/** Privacy flags that the mediation network hands to the SDK through [BraviriaMediationAdapter]. */
internal object MediationSettings {
    @Volatile var isAgeRestrictedUser: Boolean = false
    @Volatile var tcfGdprApplies: Boolean = false
    @Volatile var consentString: String? = null
    @Volatile var usPrivacyConsentString: String = ""
}
