/*
 * Lists the two TCF modes; value is the string persisted in tcfCache.
 */
package games.my.mrgs.analytics.internal

internal enum class TCFType(val value: String) {
    AUTOMATIC("automatic"),

    MANUAL("manual")
}
