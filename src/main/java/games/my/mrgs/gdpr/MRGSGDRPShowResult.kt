package games.my.mrgs.gdpr

/**
 * The outcome of showAgreement: why it ended and, once accepted, the accepted agreement.
 */
interface MRGSGDRPShowResult {
    val reason: Reason
    val acceptedAgreement: MRGSGDPRAcceptedAgreement?

    enum class Reason {
        AGREEMENT_ACCEPTED,
        NO_AGREEMENT_UPDATES,
        NOT_COMPLIANT
    }
}
