/*
 * Wraps a parsed ComplianceInfo and serves its agreement version, time and publisher through the
 * MRGSGDPRAgreement interface, deriving the regulation from the compliance flags.
 */
package games.my.mrgs.gdpr.internal

import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.MRGSGDPRRegulation

/**
 * Agreement record implementation
 */
internal class ComplianceAgreement(private val compliance: ComplianceInfo) : MRGSGDPRAgreement {
    /**
     * Agreement date.
     */
    override fun getDate(): Long = compliance.agreementTime

    /**
     * Publisher's name.
     */
    override fun getPublisher(): String = compliance.publisher

    /**
     * Applied regulation.
     */
    override fun getRegulation(): MRGSGDPRRegulation {
        // PIPA is checked first, so a record with both flags set reports PIPA; with neither flag
        // set the result is NONE.
        return when {
            compliance.underPIPA -> MRGSGDPRRegulation.PIPA
            compliance.underGDPR -> MRGSGDPRRegulation.GDPR
            else -> MRGSGDPRRegulation.NONE
        }
    }

    /**
     * Agreement Version.
     */
    override fun getVersion(): Int = compliance.agreementVersion

    override fun toString(): String {
        // regulation resolves through getRegulation, so it prints with the same PIPA-first order.
        return ("Agreement(version="
                + compliance.agreementVersion + ", date=" + compliance.agreementTime + ", publisher='" + compliance.publisher + '\''
                + "regulation=" + regulation
                + ", )")
    }
}
