/*
 * Holds settings for the age gate's remote-config behavior and request timeout.
 */
package games.my.mrgs.age.gate

class MRGSAgeGateConfig {
    var requestAgeRangeBehavior: MRGSAgeGateRemoteConfigBehavior = MRGSAgeGateRemoteConfigBehavior.DEFAULT
    var requestAgeRangeTimeoutSeconds:Int = 0
}
