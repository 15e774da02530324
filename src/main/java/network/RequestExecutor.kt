package network

import games.my.mrgs.internal.UploadQueue
import games.my.mrgs.internal.api.HttpResponse
import games.my.mrgs.internal.api.Request
import org.json.JSONObject

/**
 * Runs requests to the MRGS API on the SDK's shared client, which signs them for the project.
 */
object RequestExecutor {
    @JvmStatic
    fun execute(request: Request): HttpResponse = UploadQueue.getHttpClient().newCall(request).execute()
}

/** The error text of a failed answer: its "error" or "errorText" field, else the HTTP message. */
fun HttpResponse.errorMessage(): String? {
    val text = body
    if (!text.isNullOrEmpty()) {
        try {
            val json = JSONObject(text)
            json.optString("error").ifEmpty { json.optString("errorText") }.takeIf { it.isNotEmpty() }?.let { return it }
        } catch (_: Exception) {
        }
    }
    return message
}
