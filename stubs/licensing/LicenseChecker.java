// Stand-in for the Play licensing library's checker (licensing.LicenseChecker): its licence server is not here, so every check is refused.
package licensing;

import android.content.Context;

public class LicenseChecker {
    /** The reason given with every refusal: the app is not licensed to this user. */
    public static final int NOT_LICENSED = 0x0231;

    private final ExpansionPolicy policy;

    public LicenseChecker(Context context, ExpansionPolicy policy, String base64PublicKey) {
        this.policy = policy;
    }

    /** Answers at once: no licence, and the policy keeps no expansion links. */
    public void checkAccess(LicenseCallback callback) {
        policy.reset();
        callback.dontAllow(NOT_LICENSED);
    }
}
