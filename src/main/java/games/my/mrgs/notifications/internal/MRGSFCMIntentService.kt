/*
 * Firebase messaging entry point for the SDK's push notifications. Incoming messages are filtered,
 * checked against the notifications agreement in AgreementStorage, and then passed to
 * PushTokenSender.showRemoteNotification. New tokens go to PushTokenSender.onNewToken, which
 * either sends them or stores them.
 */
package games.my.mrgs.notifications.internal

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGServiceImpl

internal class MRGSFCMIntentService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        MRGSLog.d("MRGSFirebaseMessagingService#onMessageReceived")

        val data = message.data
        // A message whose data carries this key is logged and dropped without showing anything.
        if (data.containsKey("af-uinstall-tracking")) {
            MRGSLog.d("MRGSFirebaseMessagingService#onMessageReceived, 'af-uinstall-tracking' was received.")
            return
        }

        // When no app context is set yet, the service's own application context is installed
        // before the agreement check and before the notification is shown.
        if (MRGService.getAppContext() == null) {
            MRGServiceImpl.setAppContext(applicationContext)
        }
        val isAccepted = AgreementStorage.isAccepted.let { accepted ->
            accepted || AgreementStorage.isRequested && AgreementStorage.isAccepted
        }
        if (!isAccepted) {
            MRGSLog.error("MRGSFirebaseMessagingService a remote push was received, but MRGSNotifications module is not ready.")
            return
        }
        PushTokenSender.showRemoteNotification(applicationContext, data)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        MRGSLog.d("MRGSFirebaseMessagingService#onNewToken: $token")

        // Firebase tokens are tagged "google", the tag PushTokenSender checks before publishing
        // them to the core's uninstallTokens.
        val pushToken = PushTokenInfo("google", token)
        PushTokenSender.onNewToken(applicationContext, pushToken, PushNotificationsService::class.java)
    }
}
