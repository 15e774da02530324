/*
 * Supplies centrifuge connection credentials by first getting the device id, then reading the user
 * id, sending an auth request and passing the response's two tokens to the callback. Each branch
 * shown ends by calling the callback once, with null on every early exit or failure, so the caller
 * is never left without an answer.
 */
package games.my.mrgs.support.internal.providers

import app.device.DeviceUtils
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSLog
import games.my.mrgs.support.internal.api.Callback
import games.my.mrgs.support.internal.api.Response
import games.my.mrgs.support.internal.api.data.Auth
import games.my.mrgs.support.internal.api.requests.AuthRequest
import games.my.mrgs.support.internal.common.CredentialsProvider
import games.my.support.function.Consumer
import games.my.support.provider.MGCentrifugeCredentialProvider
import java.util.Locale

private const val TAG = "MRGSSupportCentrifugeCredentialProvider"

internal class CentrifugeCredentialProvider(
    private val projectId: String,
    private val userIdProvider: () -> String?,
    private val socialProvider: CredentialsProvider,
) : MGCentrifugeCredentialProvider() {

    override fun onRequested(callback: Consumer<Credential?>) {
        // All remaining work runs inside the device id callback, so the request is built only once
        // an id has arrived; a null or empty id yields null credentials.
        MRGSDevice.getInstance().getOpenUDID { did ->
            if (did.isNullOrEmpty()) {
                MRGSLog.d("$TAG#onRequested failed, cause: Couldn't get deviceId, will connect later")
                callback.accept(null)

                return@getOpenUDID
            }

            // The user id is read at request time rather than at construction, so it reflects the
            // current login state.
            val userId = userIdProvider.invoke()
            if (userId.isNullOrEmpty()) {
                MRGSLog.d("$TAG#onRequested failed, cause: Couldn't get userId")
                callback.accept(null)

                return@getOpenUDID
            }

            val request = AuthRequest.newRequest(projectId, userId).apply {
                setDeviceId(did)
                setIdfa(DeviceUtils.getAdvertisingId())
                setIdfv(DeviceUtils.getVendorIdentifier())
                setSocialCredentials(socialProvider.get())
                setLocale(Locale.getDefault().toString())
            }

            request.enqueue(object : Callback<Auth> {
                override fun onResponse(response: Response<Auth>) {
                    val tokens = response.data?.token
                    // Both tokens must be non-empty; no data, no tokens object or either token
                    // empty all yield null. Credential takes the request token first, then the
                    // centrifuge token.
                    if (tokens != null && tokens.centrifuge.isNotEmpty() && tokens.request.isNotEmpty()) {
                        callback.accept(Credential(tokens.request, tokens.centrifuge))
                        return
                    }

                    MRGSLog.d("$TAG#onRequested got centrifuge credentials response without tokens")
                    callback.accept(null)
                }

                // Failures reported by the request are logged with their cause and also resolve to
                // null.
                override fun onFailure(e: Throwable) {
                    MRGSLog.error("$TAG#onRequested failed, cause: couldn't request centrifuge credentials", e)
                    callback.accept(null)
                }
            })
        }
    }
}
