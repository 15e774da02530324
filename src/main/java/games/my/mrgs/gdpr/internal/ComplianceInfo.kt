package games.my.mrgs.gdpr.internal

import org.json.JSONObject

/**
 * Compliance Info .json parsing
 */
class ComplianceInfo(originalJson: JSONObject) {
    /**
     * The raw object is kept so storage can save it as-is and rebuild this class later. Missing
     * keys never throw: strings become "", numbers fall back to the default given, and a show*
     * flag is true only for a positive number.
     */
    val json: JSONObject = originalJson

    /** User Country */
    val country: String = originalJson.optString("country")

    /** User city  */
    val city: String = originalJson.optString("city")

    /** User is under GDPR conditions */
    val underGDPR: Boolean = originalJson.optInt("showGDPR", 0) > 0

    /** User is under PIPA conditions */
    val underPIPA: Boolean = originalJson.optInt("showPIPA", 0) > 0

    /** User is under CCPA conditions  */
    val underCCPA: Boolean = originalJson.optInt("showCCPA", 0) > 0

    /** User is under COPPA conditions  */
    val underCOPPA: Boolean = originalJson.optInt("showCOPPA", 0) > 0

    /** User is under Brazil LGPD conditions  */
    val underBrazilLGPD: Boolean = originalJson.optInt("showBrazilLGPD", 0) > 0

    /** Current agreement version */
    val agreementVersion: Int = originalJson.optInt("gdprVersion", 1)

    /** Regulation agreement time */
    val agreementTime: Long = originalJson.optLong("gdprDate", 0)

    /** New publisher name */
    val publisher: String = originalJson.optString("newPublisher")
    /**
     * This defaults to 0 when the key is absent, unlike agreementVersion, which defaults to 1.
     */
    val publisherAgreementVersion: Int = originalJson.optInt("changingGdprVersion", 0)

    /** Need to skip AgeGate form */
    val skipAgeGate: Boolean = originalJson.optInt("skipAgeGate", 0) > 0

    /** Need to skip AgeGate form when error occurred */
    val skipAgeGateErrors: Boolean = originalJson.optInt("skipAgeGateErrors", 0) > 0

    /** Server time in UTC utime */
    val serverTimeUnix: Long = originalJson.optLong("serverTimeUnix", 0)

    /**
     * The output includes the user's country and city, so logging it writes location data to the
     * log.
     */
    override fun toString(): String {
        return ("ComplianceInfo("
                + "country=" + country
                + ", city=" + city
                + ", isUnderGDPR=" + underGDPR
                + ", isUnderPIPA=" + underPIPA
                + ", isUnderCCPA=" + underCCPA
                + ", isUnderCOPPA=" + underCOPPA
                + ", isUnderBrazilLGPD=" + underBrazilLGPD
                + ", agreementVersion=" + agreementVersion
                + ", agreementTime=" + agreementTime
                + ", publisher='" + publisher + '\''
                + ", publisherAgreementVersion=" + publisherAgreementVersion
                + "skipAgeGate=" + skipAgeGate
                + "skipAgeGateErrors=" + skipAgeGateErrors
                + "serverTimeUnix=" + serverTimeUnix
                + ")")
    }
}
