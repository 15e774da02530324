package firebase;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.notifications.internal.PushProvider;
import games.my.mrgs.notifications.internal.PushTokenInfo;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Push tokens from Firebase Cloud Messaging, tagged "google". Without the app's Firebase options
 * (google-services values) Firebase doesn't start, and the token is then null.
 */
public final class FirebasePushProvider implements PushProvider {

    @Override
    public void initialize2(Context context) {
        if (FirebaseApp.initializeApp(context) == null) {
            MRGSLog.d("FirebasePushProvider: Firebase is not configured for this app");
        }
    }

    @Override
    public void getToken2(Consumer<PushTokenInfo> callback) {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task ->
                    callback.accept(task.isSuccessful() && task.getResult() != null
                            ? new PushTokenInfo("google", task.getResult()) : null));
        } catch (IllegalStateException e) {
            MRGSLog.d("FirebasePushProvider getToken failed: " + e);
            callback.accept(null);
        }
    }
}
