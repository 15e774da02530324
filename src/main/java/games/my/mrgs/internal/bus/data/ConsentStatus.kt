/*
 * Lists four outcomes that a consent step can end with.
 */
package games.my.mrgs.internal.bus.data

enum class ConsentStatus(
) {
    FINISHED,
    NOT_TCF_COUNTRY,
    TIMEOUT,
    AGE_RESTRICTED
}
