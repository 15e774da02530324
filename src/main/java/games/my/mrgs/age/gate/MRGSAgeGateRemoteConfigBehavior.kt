/*
 * Two choices for how age range requests relate to remote config.
 */
package games.my.mrgs.age.gate

enum class MRGSAgeGateRemoteConfigBehavior {
    DEFAULT,
    BEFORE
}
