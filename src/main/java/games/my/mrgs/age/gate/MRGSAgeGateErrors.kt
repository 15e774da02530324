/*
 * Each constant pairs a fixed negative code with a readable message describing an age-gate
 * failure.
 */
package games.my.mrgs.age.gate

enum class MRGSAgeGateErrors(
    val code: Int,
    val message: String
){
    NOT_SUPPORTED_PLATFORM(-300, "This platform is not supported"),
    TIMEOUT_ERROR(-301, "Request reached timeout"),
    SKIPPED(-302, "Request was skipped"),
    INVALID_PARAMS(-303, "Invalid params"),
    INTERNAL_ERROR(-500, "Internal error")
}
