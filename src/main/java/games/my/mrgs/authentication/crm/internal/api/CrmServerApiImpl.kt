/*
 * Calls the CRM subscription server and turns its JSON replies into model objects. Each method
 * builds its URL from projectId and a path constant, runs on the IO dispatcher through
 * RequestExecutor, throws MRGSHttpException on an unsuccessful response, then parses the body's
 * "response" field. requestSession posts a JSON body and reads one object; requestCrmToken sends a
 * GET with query parameters and reads an array.
 */
package games.my.mrgs.authentication.crm.internal.api

import android.net.Uri
import games.my.mrgs.authentication.crm.MRGSCRMNetwork
import games.my.mrgs.internal.ApiUrlProvider
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.internal.api.Request
import games.my.mrgs.internal.api.exceptions.MRGSHttpException
import games.my.mrgs.internal.api.retryConfiguration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.RequestExecutor
import network.errorMessage
import org.json.JSONObject

internal class CrmServerApiImpl(
    private val projectId: String,
    private val host: ApiUrlProvider
) : CrmAuthApi {


    override suspend fun requestSession(request: SocialDeepLinkRequest): SocialDeepLink = withContext(Dispatchers.IO) {
        val url = host.getApiUrl(projectId, SUBSCRIPTION_SOCIAL_DEEP_LINK)

        val body = JSONObject().apply {
            put("type", request.network.type)
            put("userId", request.userId)
            put("lang", request.lang)
            // putOpt leaves out any key whose value is null, so optional fields the request lacks
            // are not sent at all, while the three put calls above always write their keys.
            putOpt("email", request.email)
            putOpt("accessToken", request.accessToken)
            putOpt("country", request.country)
            putOpt("language", request.language)
            putOpt("platform", request.platform)
            putOpt("session_token", request.sessionToken)
            putOpt("customHost", request.customHost)
            putOpt("sezamUserId", request.sezamUserId)
        }

        val httpRequest = Request.Builder()
            .url(url)
            .post(Request.RequestBody.create(MediaType.APPLICATION_JSON, body.toString()))
            .retryConfiguration { disableRetries() }
            .build()

        val response = RequestExecutor.execute(httpRequest)
        if (!response.isSuccessful()) {
            throw MRGSHttpException(response.code, response.errorMessage())
        }

        // A null body fails here with a NullPointerException, and a missing "response" object or
        // "url" string throws JSONException; expiresAt and subscribed fall back to 0 and false.
        val responseJson = JSONObject(response.body!!).getJSONObject("response")
        SocialDeepLink(
            url = responseJson.getString("url"),
            expiresAt = responseJson.optLong("expiresAt", 0),
            subscribed = responseJson.optBoolean("subscribed", false)
        )
    }

    override suspend fun requestCrmToken(
        userId: String,
        lang: String?,
        sezamUserId: String?
    ): List<NetworkSubscription> = withContext(Dispatchers.IO) {
        val url = host.getApiUrl(projectId, SUBSCRIPTION_GET)

        val builder = Uri.parse(url).buildUpon()
            .appendQueryParameter("userId", userId)
        if (lang != null) {
            builder.appendQueryParameter("lang", lang)
        }
        // Unlike lang, which is sent whenever it is non-null, an empty sezamUserId is dropped too;
        // e.g. userId "42", lang null and sezamUserId "" give only ?userId=42.
        if (!sezamUserId.isNullOrEmpty()) {
            builder.appendQueryParameter("sezamUserId", sezamUserId)
        }
        val fullUrl = builder.build().toString()

        val request = Request.Builder().url(fullUrl).get().build()
        val response = RequestExecutor.execute(request)
        if (!response.isSuccessful()) {
            throw MRGSHttpException(response.code, response.errorMessage())
        }

        val responseArray = JSONObject(response.body!!).getJSONArray("response")
        buildList {
            for (index in 0 until responseArray.length()) {
                // Array items that are not JSON objects are skipped rather than failing the whole
                // list.
                val item = responseArray.optJSONObject(index) ?: continue
                // Entries with an unknown network type are skipped
                val network = MRGSCRMNetwork.entries.find { it.type == item.optString("type") } ?: continue
                add(NetworkSubscription(network, item.optLong("subscribedAt", 0)))
            }
        }
    }

    private companion object {
        const val SUBSCRIPTION_SOCIAL_DEEP_LINK = "/subscriptions/social/deepLink/"
        const val SUBSCRIPTION_GET = "/v2/subscriptions/get/"
    }
}
