/*
 * Fetches compliance settings for a project over HTTP on the IO dispatcher and turns the JSON
 * reply into a ComplianceInfo. The optional hash is added to the URL, timeouts depend on the
 * long-request flag, and retries are disabled. Any non-success response becomes an IOException
 * that the caller must handle.
 */
package games.my.mrgs.gdpr.internal

import games.my.mrgs.internal.ApiUrlProvider
import games.my.mrgs.internal.api.HttpClient
import games.my.mrgs.internal.api.executeRequest
import games.my.mrgs.internal.api.retryConfiguration
import games.my.mrgs.internal.api.timeoutConfiguration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException

internal class Api(private val host: ApiUrlProvider, private val httpClient: HttpClient) {
    suspend fun fetchComplianceInfo(
        projectId: String, gdprHash: String? = null, isLongRequest: Boolean = false
    ): ComplianceInfo = withContext(Dispatchers.IO) {
        var url = host.getComplianceInfoUrl(projectId)

        // The hash is joined with & as an extra query parameter, so a null or empty hash adds
        // nothing to the URL.
        gdprHash?.takeIf { it.isNotEmpty() }?.let { url += "&gdprHash=$it" }

        val res = executeRequest(httpClient) {
            url(url)
            get()
            timeoutConfiguration {
                // Values are in milliseconds. Long requests wait 30 s in every phase, and short
                // ones use 5 s write, 8 s read and 5 s connect.
                writeTimeout(if (isLongRequest) 30000 else 5000)
                readTimeout(if (isLongRequest) 30000 else 8000)
                connectTimeout(if (isLongRequest) 30000 else 5000)
            }
            retryConfiguration { disableRetries() }
        }

        if (!res.isSuccessful()) {
            throw IOException("Couldn't get success response: ${res.code} ${res.message} ${res.body}")
        }

        val body = res.body
        val json = JSONObject(body)

        val response = json.getJSONObject("response")
        // The server time sits at the top level of the reply, so it is copied into the inner
        // response object before parsing. optLong gives 0 when the key is missing.
        response.put("serverTimeUnix", json.optLong("serverTimeUnix"))
        ComplianceInfo(response)
    }
}
