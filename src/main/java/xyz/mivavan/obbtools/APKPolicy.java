/*
 * Runs a license check once per process through a LicenseChecker backed by an ExpansionPolicy, and
 * exposes the expansion file data the policy gathers. InitPolicy builds the policy from the salt,
 * the package name and the Android ID of the current Unity activity, resets it, and starts
 * checkAccess with an ObbCallback that writes the outcome into PolicyStatus and PolicyReason.
 * SetPublicApiKey only affects the checker when called before InitPolicy.
 */
package xyz.mivavan.obbtools;

import android.content.Context;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import licensing.PolicyParams;
import licensing.ExpansionPolicy;
import licensing.LicenseChecker;

public class APKPolicy {
    
    private static String BASE64_PUBLIC_KEY = "REPLACE THIS WITH YOUR PUBLIC KEY";


    private static LicenseChecker licChecker;
    private static ObbCallback licCheckerCallback;
    private static ExpansionPolicy policy;

    // Placeholder; replace with your own random bytes.
    private static byte[] SALT = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Stays 0 until the callback reports: 1 for allow, 2 for dontAllow, with PolicyReason holding
     * the reason code passed along.
     */
    public static int PolicyStatus = 0;
    public static int PolicyReason = 0;
    private static Boolean IsInitialized = false;
    
    public static void InitPolicy() {
        // IsInitialized is set only after checkAccess returns, so later calls skip all setup.
        if (IsInitialized) return;
        final Context context = UnityPlayer.currentActivity;

        // Construct the LicenseChecker with a Policy.
        final Context currentActivity = UnityPlayer.currentActivity;
        PolicyParams policyParams = new PolicyParams(
                SALT,
                currentActivity.getPackageName(),
                Settings.Secure.getString(currentActivity.getContentResolver(), "android_id")
        );
        policy = new ExpansionPolicy(UnityPlayer.currentActivity, policyParams);
        policy.reset();
        licChecker = new LicenseChecker(context, policy, BASE64_PUBLIC_KEY);
        licCheckerCallback = new ObbCallback();
        licChecker.checkAccess(licCheckerCallback);
        IsInitialized = true;
    }
    
    public static void SetPublicApiKey(String publicApiKey){
        BASE64_PUBLIC_KEY = publicApiKey;
    }

    public static String getExpansionLink(int index) {
        // Before InitPolicy this returns an error text instead of a link, while the count and size
        // getters return -1.
        if (policy == null) return "ERROR: First run InitPolicy";
        return policy.getExpansionLink(index);
    }

    public static int getExpansionLinkCount() {
        if (policy == null) return -1;
        return policy.getExpansionLinkCount();
    }

    public static long getExpansionSize(int index) {
        if (policy == null) return -1;
        return policy.getExpansionSize(index);
    }
}
