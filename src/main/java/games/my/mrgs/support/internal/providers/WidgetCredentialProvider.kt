/*
 * Obtains a one-off auth code for the support widget. After getting the device id and user id, it
 * sends an auth request enriched with the widget configuration, then hands the returned code to
 * the callback. Each branch shown ends by calling the callback once, with null when the device id,
 * user id or code is missing or the request fails.
 */
package games.my.mrgs.support.internal.providers

import android.content.Context
import app.device.DeviceUtils
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMetrics
import games.my.mrgs.support.MRGSMyGamesSupport
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig
import games.my.mrgs.support.internal.api.Callback
import games.my.mrgs.support.internal.api.Response
import games.my.mrgs.support.internal.api.data.Auth
import games.my.mrgs.support.internal.api.requests.AuthRequest
import games.my.mrgs.support.internal.common.CredentialsProvider
import games.my.mrgs.support.internal.utils.ThemeUtils
import games.my.support.function.Consumer
import games.my.support.provider.MGWidgetCredentialProvider
import java.util.Locale

private const val TAG = "MRGSWidgetCredentialProvider"

internal class WidgetCredentialProvider @JvmOverloads constructor(
    private val context: Context,
    private val projectId: String,
    private val userIdProvider: () -> String?,
    private val socialProvider: CredentialsProvider,
    var widgetConfig: MRGSMyGamesSupportWidgetConfig? = null
) : MGWidgetCredentialProvider() {

    override fun onRequested(callback: Consumer<Credential?>) {
        MRGSDevice.getInstance().getOpenUDID { did ->
            if (did.isNullOrEmpty()) {
                MRGSLog.d("$TAG#onRequested failed, cause: Couldn't get deviceId, will connect later")
                callback.accept(null)

                return@getOpenUDID
            }

            val userId = userIdProvider.invoke()
            if (userId.isNullOrEmpty()) {
                MRGSLog.d("$TAG#onRequested failed, cause: Couldn't get userId")
                // Unlike the centrifuge provider, a missing user id is also reported as a metric
                // here.
                MRGSMetrics.addMetric(-18, 0, 0, 2)
                callback.accept(null)

                return@getOpenUDID
            }

            // With no config set, a fresh default instance is used, so extras, language and theme
            // are still sent.
            val widgetConfig = this.widgetConfig ?: MRGSMyGamesSupportWidgetConfig.newInstance()
            val request = AuthRequest.newRequest(projectId, userId).apply {
                setDeviceId(did)
                setIdfa(DeviceUtils.getAdvertisingId())
                setIdfv(DeviceUtils.getVendorIdentifier())
                // Credentials from the widget config are converted and combined with the social
                // provider's entries into one collection.
                setSocialCredentials(socialProvider.get() + widgetConfig.credentials.map { it.toMRGSMap() })
                setLocale(Locale.getDefault().toString())
                setExtraParams(widgetConfig.extraParameters)
                setLanguage(widgetConfig.language)
                // SYSTEM is replaced by the theme the OS currently uses, so the server receives a
                // concrete theme name.
                val theme = if (widgetConfig.theme == MRGSMyGamesSupport.WidgetTheme.SYSTEM) ThemeUtils.getCurrentOsTheme(context) else widgetConfig.theme
                setTheme(theme.themeName)
            }

            request.enqueue(object : Callback<Auth> {
                override fun onResponse(response: Response<Auth>) {
                    val code = response.data?.code
                    // Only the code is used; tokens and expires are ignored, and null data or an
                    // empty code yields null.
                    if (code.isNullOrEmpty()) {
                        MRGSLog.d("$TAG#onRequested failed, couldn't get auth code")
                        callback.accept(null)
                        return
                    }

                    callback.accept(Credential(code))
                }

                override fun onFailure(e: Throwable) {
                    MRGSLog.error("$TAG#onRequested failed, cause: Couldn't request auth code", e)
                    callback.accept(null)
                }
            })
        }
    }
}
