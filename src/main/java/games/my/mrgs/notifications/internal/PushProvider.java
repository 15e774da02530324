/*
 * Push backend contract: set it up with a context, then hand token info to a callback.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;

import games.my.mrgs.utils.optional.Consumer;

public interface PushProvider {

    void initialize2(Context context);

    void getToken2(Consumer<PushTokenInfo> callback);
}
