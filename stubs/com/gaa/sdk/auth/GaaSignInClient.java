// Stand-in for ONE store's auth SDK (com.gaa.sdk.auth; the SDK is not served): no ONE store account
// is signed in on this device, so the sign-in flow fails.
package com.gaa.sdk.auth;

import android.app.Activity;
import android.content.Context;

public class GaaSignInClient {
    public static GaaSignInClient getClient(Context context) {
        return new GaaSignInClient();
    }

    public void launchSignInFlow(Activity activity, OnAuthListener listener) {
        listener.onResponse(new SignInResult(false));
    }
}
