// Stand-in for ONE store's auth SDK (OnAuthListener; the SDK is not served). See GaaSignInClient.
package com.gaa.sdk.auth;

public interface OnAuthListener {
    void onResponse(SignInResult result);
}
