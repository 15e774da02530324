package games.my.mrgs.internal

/**
 * Adding a value breaks any exhaustive when over this enum.
 */
internal enum class ConsentStatus(
) {
    FINISHED,
    NOT_TCF_COUNTRY,
    TIMEOUT
}
