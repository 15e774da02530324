/*
 * Sends push tokens to the MRGS server. A token from onNewToken is sent at once in the background
 * when the SDK is initialized and the app is active; otherwise it is kept in PushTokenInfoStorage.
 * fetchTokenInBackground later asks PushProviderDelegate for the current token, falls back to the
 * stored one, and sends it. Sending and the storage hand-off run under the
 * MRGSPushNotificationHandler class lock, so two tokens are never posted at the same time. Tokens
 * tagged "google" are also emitted to CoreDelegates.uninstallTokens before posting.
 */
package games.my.mrgs.notifications.internal

import android.content.Context
import android.util.Log
import app.device.DeviceUtils
import app.brarotor.IntegrationChecker
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.bus.CoreDelegates
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.notifications.MRGSPushNotificationHandler
import org.json.JSONObject

internal object PushTokenSender {

    private val logTag = "[${MRGSPushNotificationHandler::class.java.simpleName}] "

    /**
     * Unlike onServiceToken, this path does not emit to uninstallTokens, because onNewToken has
     * already done so before scheduling it.
     */
    private fun sendPushToken(pushToken: PushTokenInfo, clazz: Class<*>) {
        try {
            synchronized(MRGSPushNotificationHandler::class.java) {
                postTokenToServer(pushToken.token, clazz)
            }
        } catch (e: Exception) {
            MRGSLog.error(logTag + " couldn't send push token to server, cause: ", e)
        }
    }

    @JvmStatic
    fun fetchTokenInBackground(clazz: Class<*>) {
        ThreadUtils.invokeInBackground {
            runService(clazz)
        }
    }

    private fun runService(clazz: Class<*>) {
        try {
            MRGSLog.d("$logTag#runService")
            val provider = PushProviderDelegate.getInstance()
            // The callback may bring a null token, which onServiceToken handles. An exception
            // raised while asking the provider is only logged at debug level.
            provider.getToken2 {
                onServiceToken(clazz, it)
            }
        } catch(e : Throwable) {
            MRGSLog.d("$logTag#runService, failed: cause: couldn't get token from service: $e")
        }
    }

    private fun onServiceToken(clazz: Class<*>, pushToken: PushTokenInfo?) {
        synchronized(MRGSPushNotificationHandler::class.java) {
            var token = pushToken
            MRGSLog.d("$logTag#runService, received push token from service: $token")
            // Fall back to the token stored while the SDK was not active
            if (token == null) {
                token = PushTokenInfoStorage.loadTokenInfo()
                MRGSLog.d("$logTag#runService, received push token from storage: $token")
            }
            // Storage is cleared before the null check, so a stored token is used at most once,
            // even if sending then fails.
            PushTokenInfoStorage.clearTokenInfo()
            if (token == null) {
                MRGSLog.d("$logTag#runService failed, cause: couldn't retrieve push token")
                return@synchronized
            }
            try {
                // Only tokens tagged "google" are published.
                if (token.provider == "google") {
                    CoreDelegates.uninstallTokens.tryEmit(token.token)
                }
                postTokenToServer(token.token, clazz)
            } catch (e: Throwable) {
                MRGSLog.d("$logTag#runService couldn't send push token to server, cause: $e")
            }
        }
    }

    private fun postTokenToServer(token: String, clazz: Class<*>) {
        (IntegrationChecker.getModule(clazz) as PushModule).ensureReady()
        // The request carries the action in its GET part, and the token with the device time zone,
        // test-device flag and language in its POST part.
        val transport = MRGSMap().apply {
            put("GET", MRGSMap("action", "deviceToken"))
            put("POST", MRGSMap().apply {
                put("deviceToken", token)
                put("timeZone", MRGSDevice.getInstance().timeZone)
                put("testDevice", DeviceUtils.isTestDevice2())
                put("language", MRGSDevice.getInstance().language)
            })
        }
        MRGSTransferManager.send(transport)
        MRGSPushNotificationHandler.saveToken(token)
        MRGSLog.d("${logTag} push token has been sent to MRGS server")
    }

    fun onNewToken(context: Context, pushToken: PushTokenInfo, clazz: Class<*>) {
        MRGSLog.d("$logTag#onNewToken: $pushToken")

        if (MRGService.getAppContext() == null) {
            MRGServiceImpl.setAppContext(context)
        }
        val instance = MRGService.getInstance()
        if (instance.isInitialized && instance.isAppActive) {

            // An empty token is still sent to the server but is not emitted.
            if (pushToken.provider == "google" && pushToken.token.isNotEmpty()) {
                CoreDelegates.uninstallTokens.tryEmit(pushToken.token)
            }

            ThreadUtils.invokeInBackground {
                sendPushToken(pushToken, clazz)
            }
        } else {
            // Sent later, once the SDK is running
            MRGSLog.d("$logTag token has been stored: $pushToken")
            PushTokenInfoStorage.saveTokenInfo(pushToken)
        }
    }

    fun showRemoteNotification(context: Context, data: Map<String, String>) {
        try {
            val notification = NotificationFactory.createRemoteNotification(context, data)
            if (notification != null) {
                // Delivery is recorded before show, so it is recorded even when show then throws.
                NotificationPrefs.sendNotificationDelivered(context, notification.id.toLong())
                notification.show()
            }
        } catch (e: Exception) {
            MRGSLog.error("${logTag}couldn't show remote notification, cause: ", e)
            // The error report starts from the raw message data and adds type 3 and the exception
            // details.
            val json = JSONObject(data).apply {
                put("notificationType", 3)
                put("errorMessage", e.message)
                put("stackTrace", Log.getStackTraceString(e))
            }
            NotificationPrefs.sendRemoteNotificationError(context, json)
        }
    }
}
