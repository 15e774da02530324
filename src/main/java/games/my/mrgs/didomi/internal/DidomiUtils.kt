/*
 * Extension helpers over the Didomi SDK that reduce a UserStatus to an AcceptanceLevel, test
 * whether any choice was recorded or a single purpose is allowed, and register ready callbacks
 * while logging failures instead of throwing. Each status check reads the purpose and vendor
 * consent and legitimate-interest id sets.
 */
package games.my.mrgs.didomi.internal

import games.my.mrgs.MRGSLog
import io.didomi.sdk.Didomi
import io.didomi.sdk.functionalinterfaces.DidomiCallable
import io.didomi.sdk.models.UserStatus

internal fun UserStatus.toAcceptanceLevel(): AcceptanceLevel {
    return when {
        // Checked before DECLINED_ALL, so a status whose sets are all empty counts as
        // ACCEPTED_ALL; one disabled id in any set moves on to the next case.
        purposes.consent.disabled.isEmpty()
                && purposes.legitimateInterest.disabled.isEmpty()
                && vendors.consent.disabled.isEmpty()
                && vendors.legitimateInterest.disabled.isEmpty() -> AcceptanceLevel.ACCEPTED_ALL

        purposes.consent.enabled.isEmpty()
                && purposes.legitimateInterest.enabled.isEmpty()
                && vendors.consent.enabled.isEmpty()
                && vendors.legitimateInterest.enabled.isEmpty() -> AcceptanceLevel.DECLINED_ALL

        else -> AcceptanceLevel.PARTIAL
    }
}

internal fun Didomi.hasAcceptedAgreement(): Boolean {
    return try {
        // True as soon as any set holds an id, enabled or disabled, so a user who only refused
        // still yields true.
        val notEmpty = { ids: UserStatus.Ids -> ids.enabled.isNotEmpty() || ids.disabled.isNotEmpty() }

        notEmpty(userStatus.purposes.consent)
                || notEmpty(userStatus.purposes.legitimateInterest)
                || notEmpty(userStatus.vendors.consent)
                || notEmpty(userStatus.vendors.legitimateInterest)

    } catch (e: Exception) {
        MRGSLog.d("MRGSDidomiExt#hasAcceptedAgreement failed, cause: $e")
        false
    }
}

internal fun UserStatus.Purposes.isPurposeAccepted(purpose: String): Boolean {
    return when {
        // Requires explicit consent; a consented purpose that is absent from both
        // legitimate-interest sets still passes.
        consent.enabled.contains(purpose)
                && !legitimateInterest.disabled.contains(purpose) -> true
        else -> false
    }
}

internal fun Didomi.onReadySafe(callback: DidomiCallable) {
    try {
        onReady(callback)
    } catch (e: Exception) {
        MRGSLog.error("MRGSDidomiExt#onSafeRead failed, cause: ${e.message}", e)
    }
}
