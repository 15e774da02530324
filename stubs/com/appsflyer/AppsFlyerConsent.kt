// Stand-in for the AppsFlyer SDK: the user's consent (GDPR, DMA); a field the app doesn't know is null.
package com.appsflyer

class AppsFlyerConsent(
    val isUserSubjectToGDPR: Boolean?,
    val hasConsentForDataUsage: Boolean?,
    val hasConsentForAdsPersonalization: Boolean?,
    val hasConsentForAdStorage: Boolean?,
) {
    constructor(isUserSubjectToGDPR: Boolean?) : this(isUserSubjectToGDPR, null, null, null)

    override fun toString(): String = "AppsFlyerConsent(isUserSubjectToGDPR=$isUserSubjectToGDPR, " +
        "dataUsage=$hasConsentForDataUsage, adsPersonalization=$hasConsentForAdsPersonalization, adStorage=$hasConsentForAdStorage)"

    companion object {
        @JvmStatic
        fun forNonGDPRUser() = AppsFlyerConsent(false)

        @JvmStatic
        fun forGDPRUser(hasConsentForDataUsage: Boolean, hasConsentForAdsPersonalization: Boolean) =
            AppsFlyerConsent(true, hasConsentForDataUsage, hasConsentForAdsPersonalization, null)
    }
}
