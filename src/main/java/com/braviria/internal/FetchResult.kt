package com.braviria.internal

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import org.json.JSONObject

/** A successful answer of the server, read as JSON on demand. */
internal class FetchResult(val response: HttpResponse) {
    suspend fun fetch(): JSONObject = JSONObject(response.bodyAsText())
}

/**
 * The server's JSON answer: its clock (seconds) and, when the call failed on the server's side,
 * the error code and description ([errorCode] is [Int.MIN_VALUE] otherwise).
 */
internal open class JsonResponse(val jsonObject: JSONObject) {
    val serverTimestamp: Long = jsonObject.optLong("serverTimestamp", 0L)
    val errorCode: Int = jsonObject.optInt("errorCode", Int.MIN_VALUE)
    val errorDescription: String = jsonObject.optString("errorDescription")
}
