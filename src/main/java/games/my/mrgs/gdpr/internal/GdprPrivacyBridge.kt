/*
 * Exposes GDPR compliance data to static Java callers. fetchCompliance runs an async compliance
 * check and reports the result or a coded error through a BiConsumer. latestApplicability flattens
 * the compliance held for a context into a plain Applicability snapshot. Both work only when the
 * MRGSGDPR singleton is the internal GDPR class.
 */
package games.my.mrgs.gdpr.internal

import android.content.Context
import games.my.mrgs.MRGSError
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.utils.optional.BiConsumer

internal object GdprPrivacyBridge {
    class Applicability(
        val underGdpr: Boolean,
        val underPipa: Boolean,
        val underCoppa: Boolean,
        val underCcpa: Boolean,
        val underBrazilLgpd: Boolean,
        val skipAgeGate: Boolean,
        val showUmp: Int,
        val showDidomi: Int,
        val agreementVersion: Int,
        val country: String,
        val region: String,
        val city: String
    )

    @JvmStatic
    fun fetchCompliance(context: Context, projectId: String, callback: BiConsumer<Boolean, MRGSError>) {
        val gdpr = MRGSGDPR.getInstance()
        /**
         * Any other MRGSGDPR implementation lacks these compliance methods, so the callback gets
         * false with code -401 and no check is started.
         */
        if (gdpr !is GDPR) {
            callback.accept(false, MRGSError(-401, "MRGSGDPR is not available"))
            return
        }

        gdpr.checkComplianceAsync(context, projectId) { compliance, error ->
            if (error != null) {
                // The underlying error is replaced by a fixed -402 error, so its details do not
                // reach the caller.
                callback.accept(false, MRGSError(-402, "Failed to fetch privacy settings"))
                return@checkComplianceAsync
            }
            callback.accept(compliance, null)
        }
    }

    @JvmStatic
    fun latestApplicability(context: Context): Applicability? {
        // Returns null when the singleton is not GDPR or when getComplianceForContext has nothing
        // for this context.
        val gdpr = MRGSGDPR.getInstance() as? GDPR ?: return null
        val compliance = gdpr.getComplianceForContext(context) ?: return null
        val json = compliance.json

        return Applicability(
            underGdpr = compliance.underGDPR,
            underPipa = compliance.underPIPA,
            underCoppa = compliance.underCOPPA,
            underCcpa = compliance.underCCPA,
            underBrazilLgpd = compliance.underBrazilLGPD,
            skipAgeGate = compliance.skipAgeGate,
            showUmp = json.optInt("showUmp", -1),
            showDidomi = json.optInt("shouldShowTcf", -1),
            agreementVersion = compliance.agreementVersion,
            country = compliance.country,
            region = json.optString("region"),
            city = compliance.city
        )
    }
}
