/*
 * Read-only view of an age range result; every field except legal status may be null.
 */
package games.my.mrgs.age.gate

interface MRGSAgeRangeResponse {
    val ageUpper: Int?
    val ageLower: Int?
    val userId: String?
    val installId: String?
    val userLegalStatus: MRGSAgeRangeLegalStatus
    val mostRecentApprovalDate: Long?
}
