/*
 * Wraps one asset JSON object and reads name, uri and isCacheable at construction. A missing name
 * or uri, or a malformed URL, therefore throws in the constructor; isCacheable defaults to false.
 */
package com.braviria.internal

import java.net.URL
import org.json.JSONObject

internal class HttpAssetInfo(val json: JSONObject) {
    val name = json.getString("name")
    val url = URL(json.getString("uri"))
    val cacheable = json.optBoolean("isCacheable", false)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HttpAssetInfo) return false

        // JSONObject does not override equals or hashCode, so two wrappers are equal only when
        // they share the same JSON object instance.
        if (json != other.json) return false

        return true
    }

    override fun hashCode(): Int {
        return json.hashCode()
    }

    override fun toString(): String {
        return "HttpAssetInfo $json"
    }
}
