/*
 * Bridges the deprecated MRGSGDPRDelegate to OnShowListener, forwarding acceptance and errors.
 */
package games.my.mrgs.gdpr.internal

import games.my.mrgs.MRGSError
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.gdpr.MRGSGDRPShowResult

@Suppress("DEPRECATION")
internal class ShowListenerAdapter(private val oldListener: MRGSGDPR.MRGSGDPRDelegate) : MRGSGDPR.OnShowListener {

    override fun onAgreementAccepted(result: MRGSGDRPShowResult) {
        // A missing accepted agreement reports advertising as not accepted; the delegate receives
        // no MRGSError details.
        oldListener.userHasAcceptedGDPR(result.acceptedAgreement?.isAdvertisingAccepted ?: false)
    }

    override fun onAgreementError(error: MRGSError) {
        oldListener.errorShowingAgreement()
    }
}
