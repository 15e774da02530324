/*
 * Wires Facebook cloud gaming into the push-provider contract. initialize2 starts the cloud login
 * handler with a growing timeout and retries on failure, and getToken2 reports the current
 * Facebook user id as the push token. Call initialize2 before getToken2, since the token comes
 * from the access token that the login handler session provides.
 */
package app.facebook.cloud;

import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.gamingservices.cloudgaming.CloudGameLoginHandler;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.notifications.internal.PushProvider;
import games.my.mrgs.notifications.internal.PushTokenInfo;
import games.my.mrgs.utils.optional.Consumer;

import storage.StringUtils;

public class FacebookCloudLogin implements PushProvider {

    private static final String TAG = "b";
    /**
     * Counts failed init attempts. It is shared across calls, which is why initialize2 is
     * synchronized. It is reset to 0 only after the third failure.
     */
    private int retryCount = 0;

    public FacebookCloudLogin() {
    }

    @Override
    public synchronized void initialize2(Context context) {
        MRGSLog.function();
        // The loop runs until the app is in the cloud or three init attempts have failed. A
        // successful init loops back to re-check isRunningInCloud instead of returning at once.
        while (true) {
            if (!CloudGameLoginHandler.isRunningInCloud() && retryCount < 3) {
                try {
                    // The timeout grows with each failure: 60, 120, then 180 for retryCount 0, 1,
                    // 2.
                    int timeoutMs = 60 + (retryCount * 60);
                    CloudGameLoginHandler.init(context, timeoutMs);
                    continue;
                } catch (FacebookException t) {
                    retryCount++;
                    if (retryCount < 3) {
                        continue;
                    }
                    MRGSLog.d(TAG + " initialize failed: " + t);
                    // The reset lets a later initialize2 call start again with three fresh
                    // attempts.
                    retryCount = 0;
                }
            }
            break;
        }
    }

    @Override
    public void getToken2(final Consumer<PushTokenInfo> listener) {
        MRGSLog.function();
        try {
            AccessToken token = AccessToken.getCurrentAccessToken();
            // A token counts only when it is present, not expired and has a non-empty user id.
            // Otherwise the listener gets null.
            if (token != null && !token.isExpired() && StringUtils.isNotEmpty(token.getUserId())) {
                listener.accept(new PushTokenInfo("facebook.gaming", token.getUserId()));
            } else {
                MRGSLog.d(TAG + " getToken(), failed: token is null or expired");
                listener.accept(null);
            }
        } catch (Throwable t) {
            // Any failure, including an SDK exception, is reported to the listener as null, so the
            // caller always gets exactly one callback.
            MRGSLog.d(TAG + " getToken(), failed: " + t);
            listener.accept(null);
        }
    }
}
