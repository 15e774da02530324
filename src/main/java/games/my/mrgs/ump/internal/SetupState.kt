package games.my.mrgs.ump.internal

/**
 * How the setup ended: not yet, consent info updated, given up by the timeout or by the country.
 */
internal enum class SetupState {
    NONE,
    FINISHED,
    TIMEOUT,
    NOT_TCF_COUNTY
}
