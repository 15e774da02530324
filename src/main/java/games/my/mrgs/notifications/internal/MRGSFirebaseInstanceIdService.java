/*
 * Firebase messaging service that keeps the base token handling and adds only a debug log line
 * each time a new token arrives.
 */
package games.my.mrgs.notifications.internal;

import com.google.firebase.messaging.FirebaseMessagingService;

import games.my.mrgs.MRGSLog;

@Deprecated
public class MRGSFirebaseInstanceIdService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        MRGSLog.d("[MRGSFirebaseInstanceIdService]onTokenRefresh()");
    }
}
