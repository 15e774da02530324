/*
 * Holds the reason for a show result and the accepted agreement, which defaults to null, as an
 * immutable MRGSGDRPShowResult.
 */
package games.my.mrgs.gdpr.internal

import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement
import games.my.mrgs.gdpr.MRGSGDRPShowResult

internal class ShowResultData(
    override val reason: MRGSGDRPShowResult.Reason,
    override val acceptedAgreement: MRGSGDPRAcceptedAgreement? = null
) : MRGSGDRPShowResult {

    override fun toString(): String {
        return "ShowResult(reason=$reason, agreement=$acceptedAgreement)"
    }
}
