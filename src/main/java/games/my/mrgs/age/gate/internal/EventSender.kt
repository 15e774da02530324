/*
 * Posts stored age-gate events as one signed JSON request to the service's gdprMetric endpoint and
 * reports success through a callback. The HTTP client is built on first use and then reused. The
 * body carries appId, gdprHash and an events array, plus an MD5 hash of the HTTP-formatted
 * parameters joined with the project secret.
 */
package games.my.mrgs.age.gate.internal

import android.util.Log
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGService
import games.my.mrgs.MRGSUtils
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.api.ExtraHeadersInterceptor
import games.my.mrgs.internal.api.HostSwapInterceptor
import games.my.mrgs.internal.api.HttpClient
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.internal.api.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class EventSender {
    private val clientLazy = lazy { createHttpClient() }
    private val client by clientLazy

    private fun createHttpClient(): HttpClient {
        return HttpClient.Builder()
            .connectTimeout(30000L, TimeUnit.MILLISECONDS)
            .readTimeout(30000L, TimeUnit.MILLISECONDS)
            .addInterceptor(HostSwapInterceptor())
            .addInterceptor(ExtraHeadersInterceptor())
            .build()
    }

    /**
     * Fills the caller's builder with the URL and a JSON POST body instead of returning a new
     * builder.
     */
    private fun buildRequest(url: String, body: JSONObject, request: Request.Builder) {
        request.url(url)
        val requestBody = Request.RequestBody.create(MediaType.APPLICATION_JSON, body.toString())
        request.post(requestBody)
    }

    fun sendEvents(
        projectId: String,
        projectSecret: String,
        gdprHash: String,
        events: List<AgeGateEvent>,
        onResult: (Boolean) -> Unit
    ) {
        // Runs on the calling thread and blocks on execute. Any exception, whether from the cast
        // or from the network, is reported as false, so the caller keeps the events.
        try {
            val baseUrl = (MRGService.getInstance() as MRGServiceImpl).hostConfig.baseUrl
            // The path is appended directly, so baseUrl must already end with its separator.
            val url = "${baseUrl}pub/gdprMetric.php"

            val params = MRGSMap()
            params.put("appId", projectId)
            params.put("gdprHash", gdprHash)

            val eventsList = mutableListOf<Any>()
            // Only the codes and error fields are sent; the event UUID and domain stay local.
            for (event in events) {
                val eventObj = MRGSMap()
                eventObj.put("eventId", event.eventId)
                eventObj.put("eventNumber", event.eventNumber)
                if (event.errorCode != null) {
                    eventObj.put("errorCode", event.errorCode)
                }
                if (event.errorText != null) {
                    eventObj.put("errorText", event.errorText)
                }
                eventsList.add(eventObj)
            }
            params.put("events", eventsList)

            val query = MRGSUtils.formatForHTTP(params, null)
            // The secret is appended after an ampersand and hashed, but is never placed in the
            // body.
            val hash = MRGSUtils.md5("$query&$projectSecret")

            val json = JSONObject(params)
            json.put("hash", hash)

            val request = Request.Builder().apply { buildRequest(url, json, this) }.build()
            // Only an HTTP success status counts as delivered; the response body is not read.
            onResult(client.newCall(request).execute().isSuccessful)
        } catch (e: Exception) {
            Log.e("MRGSAgeGate", "Could not send event, cause: ", e)
            onResult(false)
        }
    }
}
