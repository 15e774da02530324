/*
 * Broadcast receiver that shows a scheduled local notification when its intent arrives. It first
 * makes sure an app context exists and the notifications agreement is accepted. It then asks
 * NotificationFactory to build the notification from the intent's extras and shows it. If building
 * or showing throws, the extras are copied into a JSON report, which is sent through
 * NotificationPrefs.sendLocalNotificationError instead.
 */
package games.my.mrgs.notifications.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGServiceImpl
import org.json.JSONObject

internal class MRGSLocalNotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        MRGSLog.d("MRGSLocalNotificationReceiver#onReceive")

        if (MRGService.getAppContext() == null) {
            MRGServiceImpl.setAppContext(context)
        }

        // Without an accepted agreement the broadcast is dropped and only logged; no report is
        // sent.
        val isAccepted = AgreementStorage.isAccepted.let { accepted ->
            accepted || (AgreementStorage.isRequested && AgreementStorage.isAccepted)
        }
        if (!isAccepted) {
            MRGSLog.error("MRGSLocalNotificationReceiver a local push was received, but MRGSNotifications module is not ready.")
            return
        }

        try {
            val notification = NotificationFactory.createLocalNotification(context, intent)
            // A null from the factory means nothing is shown and no error is reported.
            notification?.show()
        } catch (e: java.lang.Exception) {
            MRGSLog.error("MRGSLocalNotificationReceiver couldn't show local push notification, cause: ", e)
            // The report mirrors the intent's extras. putOpt skips a null value, so string extras
            // missing from the intent are left out rather than stored as JSON null.
            val json = JSONObject().apply {
                // Type 2 here, while the remote error report in PushTokenSender uses 3.
                put("notificationType", 2)
                // Int extras always have a value, so a missing id appears as -1, a missing
                // visibility as -1000 and a missing badge as 0.
                put("id", intent.getIntExtra("MRGSNotificationId", -1))
                putOpt("title", intent.getStringExtra("MRGSNotificationTitle"))
                putOpt("message", intent.getStringExtra("MRGSNotificationMessage"))
                putOpt("channelId", intent.getStringExtra("MRGSLargeNotificationChannelId"))
                putOpt("channelName", intent.getStringExtra("MRGSLargeNotificationChannelName"))
                putOpt("channelGroupId", intent.getStringExtra("MRGSLargeNotificationChannelGroupId"))
                putOpt("channelGroupName", intent.getStringExtra("MRGSLargeNotificationChannelGroupName"))
                putOpt("visibility", intent.getIntExtra("MRGSLargeNotificationChannelVisibility", -1000))
                putOpt("badge", intent.getIntExtra("MRGSNotificationBadgeNumber", 0))
                putOpt("smallIcon", intent.getStringExtra("mrgs.notification.icon_small"))
                putOpt("largeIcon", intent.getStringExtra("mrgs.notification.icon_large"))
                putOpt("sound", intent.getStringExtra("MRGSNotificationSound"))
                putOpt("groupTitle", intent.getStringExtra("MRGSNotificationGroupTitle"))
                putOpt("groupMessage", intent.getStringExtra("MRGSNotificationGroupMessage"))
                putOpt("customViewId", intent.getStringExtra("mrgs.notification.custom.view_id"))
                putOpt("customImage", intent.getStringExtra("mrgs.notification.custom.image"))
                putOpt("customText", intent.getStringExtra("mrgs.notification.custom.text"))
                putOpt("customTextStrings", intent.getStringExtra("mrgs.notification.custom.text_strings"))
                putOpt("customGroupCounterId", intent.getStringExtra("mrgs.notification.custom.group_counter_id"))
                putOpt("developerPayload", intent.getStringExtra("MRGSNotificationDeveloperPayload"))
                // The exception's message and full stack trace go with the report.
                put("errorMessage", e.message)
                put("stackTrace", Log.getStackTraceString(e))
            }
            NotificationPrefs.sendLocalNotificationError(context, json)
        }
    }
}
