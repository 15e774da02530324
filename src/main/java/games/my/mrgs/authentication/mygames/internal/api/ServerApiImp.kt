/*
 * Confirms a My.Games session with the server and turns the reply into local credentials.
 * checkAuthentication posts the session token, auth host and optional user id as JSON with retries
 * enabled, and maps failures to exceptions. It then builds InternalCredentials holding the user
 * from UserParser and an AuthToken.
 */
package games.my.mrgs.authentication.mygames.internal.api

import games.my.mrgs.MRGSUtils
import games.my.mrgs.authentication.internal.AuthToken
import games.my.mrgs.authentication.internal.InternalCredentials
import games.my.mrgs.internal.ApiUrlProvider
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.internal.api.Request
import games.my.mrgs.internal.api.exceptions.MRGSHttpException
import games.my.mrgs.internal.api.retryConfiguration

import java.net.HttpURLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import network.RequestExecutor
import network.errorMessage

import org.json.JSONObject

internal class ServerApiImp(
    private val projectId: String,
    private val host: ApiUrlProvider,
) : ServerApi {
    override suspend fun checkAuthentication(
        sessionToken: String,
        authHost: String,
        userId: String?,
    ): InternalCredentials = withContext(Dispatchers.IO) {
        val url = host.getApiUrl(projectId, "/myGamesAuth/checkConfirm/")
        val json = JSONObject().apply {
            put("sessionToken", sessionToken)
            put("host", authHost)
            // putOpt leaves the key out when userId is null.
            putOpt("userId", userId)
        }
        val request = Request.Builder()
            .url(url)
            .post(Request.RequestBody.create(MediaType.APPLICATION_JSON, json.toString()))
            .retryConfiguration { enableRetries() }
            .build()
        val response = RequestExecutor.execute(request)
        if (!response.isSuccessful) {
            val httpCode = response.code
            val message = response.errorMessage()
            // HTTP 410 gets its own exception type, so callers can tell an already used session
            // token from other errors.
            if (httpCode == HttpURLConnection.HTTP_GONE) {
                throw SessionTokenAlreadyUsedException(message)
            }
            throw MRGSHttpException(httpCode, message)
        }
        // A success with no body throws here, and missing response, userData, accessToken or
        // refreshToken keys throw JSONException.
        val responseBody = response.body!!
        val jsonResponse = JSONObject(responseBody).getJSONObject("response")
        val userData = jsonResponse.getJSONObject("userData")
        val user = UserParser.parseUser(userData)
        // The refresh token goes into the token-secret slot, and without expires_in the expiration
        // is the current time.
        val token = AuthToken.builder("mygames")
            .setAccessToken(jsonResponse.getString("accessToken"))
            .setTokenSecret(jsonResponse.getString("refreshToken"))
            .setExpirationDate(MRGSUtils.currentTime() + jsonResponse.optLong("expires_in", 0L))
            .build()
        InternalCredentials("mygames").apply {
            setUser(user)
            accessToken = token
        }
    }
}
