// Stand-in for the Play licensing library's policy parameters (licensing.PolicyParams): the salt, package and device id the policy would obfuscate its stored answer with; the stand-in stores no answer.
package licensing;

public class PolicyParams {
    public PolicyParams(byte[] salt, String packageName, String deviceId) {
    }
}
