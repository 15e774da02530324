// Stand-in for ONE store's auth SDK (SignInResult; the SDK is not served). See GaaSignInClient.
package com.gaa.sdk.auth;

public class SignInResult {
    private final boolean successful;

    public SignInResult(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
