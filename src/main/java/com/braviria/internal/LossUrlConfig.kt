/*
 * Wraps one loss-URL JSON object and parses uri at construction. acceptOnly2xx defaults to true
 * and maxRetries to 0 when they are absent.
 */
package com.braviria.internal

import java.net.URL
import org.json.JSONObject

internal class LossUrlConfig(val json: JSONObject) {
    val url = URL(json.getString("uri"))
    val acceptOnly2xx = json.optBoolean("acceptOnly2xx", true)
    val maxRetries = json.optInt("maxRetries", 0)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LossUrlConfig) return false

        // JSONObject does not override equals, so two configs are equal only when they share the
        // same JSON object instance.
        if (json != other.json) return false

        return true
    }

    override fun hashCode(): Int {
        return json.hashCode()
    }

    override fun toString(): String {
        return "LossUrl $json"
    }
}
