/*
 * Immutable MRGSAgeRangeResponse whose six values are copied from a Builder once at construction,
 * so later changes to that builder never reach the object. The lambda constructor allows
 * AgeRangeResponseData { ageLower = 13; ageUpper = 15 }, which leaves installId, userId and the
 * approval date null and the status EMPTY.
 */
package games.my.mrgs.age.gate.internal

import games.my.mrgs.age.gate.MRGSAgeRangeLegalStatus
import games.my.mrgs.age.gate.MRGSAgeRangeResponse

class AgeRangeResponseData(builder: Builder): MRGSAgeRangeResponse {

    override val installId =
        builder.installId

    override val userId =
        builder.userId

    override val userLegalStatus =
        builder.userLegalStatus

    override val ageLower =
        builder.ageLower

    override val ageUpper =
        builder.ageUpper

    override val mostRecentApprovalDate =
        builder.mostRecentApprovalDate

    constructor(block: Builder.() -> Unit): this(Builder().apply(block))

    class Builder {
        var installId: String? = null
        var userId: String? = null
        // EMPTY is the status whenever a builder never sets one.
        var userLegalStatus: MRGSAgeRangeLegalStatus = MRGSAgeRangeLegalStatus.EMPTY
        var ageLower: Int? = null
        var ageUpper: Int? = null
        var mostRecentApprovalDate: Long? = null
    }

    override fun toString(): String {
        return "MRGSAgeRangeResponse(" +
                "userLegalStatus=$userLegalStatus, " +
                "installId=$installId, " +
                "userId=$userId, " +
                "ageLower=$ageLower, " +
                "ageUpper=$ageUpper, " +
                "mostRecentApprovalDate=$mostRecentApprovalDate)"
    }
}
