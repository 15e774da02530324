package com.braviria.internal

import com.braviria.internal.AppUtils.toMap
import java.net.URL
import org.json.JSONObject

/**
 * Used to specify a request.
 */
internal class PendingRequest {

    /**
     * A target url for a request.
     */
    @JvmField
    var url: URL?

    /**
     * An API path part (if applicable).
     */
    @JvmField
    var path: String?

    /**
     * A request method.
     */
    @JvmField
    var method: HttpMethod

    /**
     * Stays 10 unless set from an PendingRequest or from JSON.
     */
    @JvmField
    var maxAttempts: Int = 10

    /**
     * Request type.
     */
    @JvmField
    var type: RequestSource

    /**
     * Number of failed attempts.
     */
    @JvmField
    var failedAttempts: Int = 0

    /**
     * Epoch time of the last time the request was sent.
     */
    @JvmField
    var lastSendTime: Long = 0

    /**
     * GET request parameters.
     */
    @JvmField
    var getParams: MutableMap<String, Any?> = mutableMapOf()

    /**
     * POST request parameters.
     */
    @JvmField
    var postParams: MutableMap<String, Any?> = mutableMapOf()

    /**
     * Only the JSON constructor sets this, defaulting to false.
     */
    @JvmField
    var acceptsAnyStatusCode = false

    /**
     * Request timeout for this request only.
     */
    @JvmField
    var timeout: Long? = null

    /**
     * Retry interval for this request only.
     */
    @JvmField
    var retryInterval: Long? = null

    @JvmField
    var dryRun = false

    @JvmField
    var strictRetryPolicy = false

    constructor() {
        url = null
        path = null
        type = RequestSource.BRAVIRIA
        method = HttpMethod.POST
    }

    /**
     * Copies every field. The parameter maps are copied in insertion order, so later
     * edits to the message don't reach this request.
     */
    constructor(message: PendingRequest) {
        type = message.type
        acceptsAnyStatusCode = message.acceptsAnyStatusCode
        timeout = message.timeout
        retryInterval = message.retryInterval
        url = message.url
        path = message.path
        method = message.method
        maxAttempts = message.maxAttempts
        failedAttempts = message.failedAttempts
        lastSendTime = message.lastSendTime
        postParams = LinkedHashMap(message.postParams)
        getParams = LinkedHashMap(message.getParams)
        dryRun = message.dryRun
        strictRetryPolicy = message.strictRetryPolicy
    }

    constructor(json: JSONObject) {
        // optString gives "" for a missing url, which becomes a null URL; a malformed url throws.
        val urlStr = json.optString("url")
        url = if (urlStr.length > 0) URL(urlStr) else null
        // A missing path becomes "", not null.
        path = json.optString("path")

        // A missing or unknown type or method throws instead of falling back to a default.
        type = RequestSource.entries.firstOrNull { it.toString() == json.getString("type") }!!
        method = HttpMethod.entries.firstOrNull { it.toString() == json.getString("method") }!!
        maxAttempts = json.getInt("maxAttempts")
        failedAttempts = json.getInt("failedAttempts")
        lastSendTime = json.optLong("lastSendTime")
        acceptsAnyStatusCode = json.optBoolean("acceptsAnyStatusCode", false)

        val jsonGetParams = json.getJSONObject("getParams")
        getParams = jsonGetParams.toMap().toMutableMap()

        val jsonPostParams = json.getJSONObject("postParams")
        postParams = jsonPostParams.toMap().toMutableMap()

        // Null when the key is absent; 30000 is used only when the key exists but isn't a number.
        timeout = if (json.has("timeout")) {
            json.optLong("timeout", 30000L)
        } else {
            null
        }
        retryInterval = if (json.has("retryInterval")) {
            json.optLong("retryInterval", 600000L)
        } else {
            null
        }
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("url", url?.toString().orEmpty())
        put("path", path.orEmpty())
        put("type", type.toString())
        put("method", method.toString())
        put("maxAttempts", maxAttempts)
        put("failedAttempts", failedAttempts)
        put("lastSendTime", lastSendTime)
        put("acceptsAnyStatusCode", acceptsAnyStatusCode)
        put("getParams", JSONObject(getParams))
        put("postParams", JSONObject(postParams))
        timeout?.let { put("timeout", it) }
        retryInterval?.let { put("retryInterval", it) }
    }
}
