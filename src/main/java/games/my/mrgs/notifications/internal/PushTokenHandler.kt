/*
 * Routes push tokens to the server and shows incoming remote notifications. onNewToken sends a
 * token right away only when the SDK is initialized and the app is active; otherwise it stores the
 * token. runServiceInBackground asks PushTokenProvider for a token, and handleReceivedToken falls
 * back to the stored token, clears storage, then posts and sends it. Both send paths hold the lock
 * on MRGSPushNotificationHandler's class, so sends never overlap. sendTokenToServer looks up a
 * PushTokenApi by class, prepares it, and hands a GET/POST command map to MRGSTransferManager.
 */
package games.my.mrgs.notifications.internal

import android.content.Context
import android.util.Log
import device.TestDeviceChecker
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.SdkInitializer
import games.my.mrgs.internal.bus.TokenEventBus
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.notifications.MRGSPushNotificationHandler
import locator.ServiceLocator
import org.json.JSONObject

object PushTokenHandler {
    private val TAG = "[" + MRGSPushNotificationHandler::class.java.simpleName + "] "

    private fun sendToken(pushToken: PushTokenInfo, clazz: Class<*>) {
        try {
            // This takes the same lock as handleReceivedToken, so a fresh token and a
            // service-requested token are never sent at the same time.
            synchronized(MRGSPushNotificationHandler::class.java) {
                sendTokenToServer(
                    pushToken.token,
                    clazz
                )
            }
        } catch (ex: Exception) {
            // Failures are only logged, so the background task ends without propagating the error.
            MRGSLog.error("$TAG couldn't send push token to server, cause: ", ex)
        }
    }

    @JvmStatic
    fun runServiceInBackground(clazz: Class<*>) {
        // Moves the token request off the caller's thread.
        ThreadUtils.invokeInBackground { runService(clazz) }
    }

    private fun runService(clazz: Class<*>) {
        try {
            MRGSLog.d("$TAG#runService")
            // The callback may receive null; handleReceivedToken then falls back to storage.
            PushTokenProvider.getInstance().requestToken { pushToken1: PushTokenInfo? ->
                handleReceivedToken(
                    clazz, pushToken1
                )
            }
        } catch (ex: Throwable) {
            MRGSLog.d("$TAG#runService, failed: cause: couldn't get token from service: $ex")
        }
    }

    private fun handleReceivedToken(c: Class<*>, receivedToken: PushTokenInfo?) {
        var pushToken: PushTokenInfo? = receivedToken
        synchronized(MRGSPushNotificationHandler::class.java) {
            MRGSLog.d("$TAG#runService, received push token from service: $pushToken")
            // Fall back to the token stored while the SDK was not active.
            if (pushToken == null) {
                // This is where a token saved by onNewToken while the SDK was inactive gets picked
                // up.
                pushToken = PushTokenStorage.load()
                MRGSLog.d("$TAG#runService, received push token from storage: $pushToken")
            }
            // Storage is cleared whichever source supplied the token, before any send is
            // attempted.
            PushTokenStorage.clear()
            if (pushToken != null) {
                try {
                    // Only tokens from the "google" provider are posted to TokenEventBus; tokens
                    // from other providers are only sent to the server.
                    if ("google" == pushToken!!.provider) {
                        TokenEventBus.postPushToken(pushToken!!.token)
                    }
                    sendTokenToServer(pushToken!!.token, c)
                } catch (ex: Throwable) {
                    MRGSLog.d("$TAG#runService couldn't send push token to server, cause: $ex")
                }
            } else {
                MRGSLog.d("$TAG#runService failed, cause: couldn't retrieve push token")
            }
        }
    }

    private fun sendTokenToServer(deviceToken: String, c: Class<*>) {
        // The cast throws if the service registered for c is not a PushTokenApi. Both callers
        // catch this. prepare() runs before the command is built.
        val api = ServiceLocator.getService(c) as PushTokenApi
        api.prepare()
        // The command takes the form {"GET": action map, "POST": {deviceToken, timeZone,
        // testDevice, language}}. Both parts are built before the whole command is sent once.
        val commandJson = MRGSMap()
        val getJson = MRGSMap("action", "deviceToken")
        commandJson["GET"] = getJson
        val postJson = MRGSMap()
        postJson["deviceToken"] = deviceToken
        postJson["timeZone"] = MRGSDevice.getInstance().timeZone
        postJson["testDevice"] = TestDeviceChecker.isTestDevice()
        postJson["language"] = MRGSDevice.getInstance().language
        commandJson["POST"] = postJson
        MRGSTransferManager.send(commandJson)
        MRGSLog.d("$TAG push token has been sent to MRGS server")
    }

    fun onNewToken(context: Context, pushToken: PushTokenInfo, clazz: Class<*>) {
        MRGSLog.d("$TAG#onNewToken: $pushToken")
        // SdkInitializer runs only when no application context is set yet.
        if (MRGService.getAppContext() == null) {
            SdkInitializer.initialize(context)
        }
        val service = MRGService.getInstance()
        val isInitialized = service.isInitialized
        // Both conditions must hold; otherwise the token is saved for handleReceivedToken to use
        // later.
        if (isInitialized && service.isAppActive) {
            // An empty "google" token is not posted to the bus but is still sent below.
            if (("google" == pushToken.provider && pushToken.token.isNotEmpty())) {
                TokenEventBus.postPushToken(pushToken.token)
            }
            ThreadUtils.invokeInBackground { sendToken(pushToken, clazz) }
        } else {
            MRGSLog.d("$TAG token has been stored: $pushToken")
            PushTokenStorage.save(pushToken)
        }
    }

    fun showRemoteNotification(context: Context, data: Map<*, *>) {
        try {
            // The factory may return null, in which case nothing is shown and no error is
            // reported.
            val notification = RemoteNotificationFactory.create(context, data)
            if (notification != null) {
                // Listeners are notified with the payload before the notification is displayed.
                NotificationDisplay.onNotificationReceived(context, notification.payload)
                notification.show()
            }
        } catch (ex: Exception) {
            MRGSLog.error("$TAG" + "couldn't show remote notification, cause: ", ex)
            // The error report copies the original data map and adds the error type, the exception
            // message and the stack trace.
            val errorJson = JSONObject(data)
            errorJson.put("notificationType", 3)
            errorJson.put("errorMessage", ex.message)
            errorJson.put("stackTrace", Log.getStackTraceString(ex))
            NotificationDisplay.reportError(context, errorJson)
        }
    }
}
