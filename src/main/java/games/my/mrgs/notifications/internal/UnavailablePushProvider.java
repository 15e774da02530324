/*
 * Fallback provider that logs a not-installed message on initialization and answers each token
 * request by passing null to the callback.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Consumer;

public class UnavailablePushProvider implements PushProvider {

    private static final String tag = "a";

    @Override
    public void initialize2(Context context) {
        MRGSLog.d(tag + " initialize(context), failed: push notification was not installed");
    }

    @Override
    public void getToken2(Consumer<PushTokenInfo> callback) {
        MRGSLog.function();
        MRGSLog.d(tag + " getToken(), failed: push notification was not installed");
        // Callers of getToken2 must handle a null PushTokenInfo.
        callback.accept(null);
    }
}
