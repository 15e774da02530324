/*
 * Three-way summary of a user's consent: all, none, or mixed.
 */
package games.my.mrgs.didomi.internal

internal enum class AcceptanceLevel {
    ACCEPTED_ALL,
    DECLINED_ALL,
    PARTIAL
}
