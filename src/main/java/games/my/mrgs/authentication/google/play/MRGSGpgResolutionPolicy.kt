/*
 * Selects how conflicting saved-game versions get resolved when a snapshot opens.
 */
package games.my.mrgs.authentication.google.play

enum class MRGSGpgResolutionPolicy {
    HIGHEST_PROGRESS, LAST_KNOWN_GOOD, LONGEST_PLAYTIME, MOST_RECENTLY_MODIFIED
}
