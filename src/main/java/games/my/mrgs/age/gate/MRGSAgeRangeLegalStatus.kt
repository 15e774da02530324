/*
 * Legal status values in an age range response; unrecognised platform codes map to EMPTY.
 */
package games.my.mrgs.age.gate

enum class MRGSAgeRangeLegalStatus {
    VERIFIED,
    SUPERVISED,
    SUPERVISED_APPROVAL_PENDING,
    SUPERVISED_APPROVAL_DENIED,
    UNKNOWN,
    EMPTY
}
