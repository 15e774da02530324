/*
 * Converts org.json values into plain Kotlin collections and reads optional fields leniently.
 * toMap and toList each walk one level and pass every value to unwrapJsonValue, which calls back
 * into them for nested objects and arrays, so a whole tree comes out as maps, lists and
 * primitives.
 */
package games.my.mrgs.internal.utils

import androidx.annotation.Keep
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap

/**
 * Only a real Boolean or the text "true" or "false" in any case counts: "TRUE" gives true, while 1
 * or "yes" give null.
 */
private fun toBooleanOrNull(value: Any?): Boolean? {
    return when {
        value is Boolean -> value
        value is String && "true".equals(value, ignoreCase = true) -> true
        value is String && "false".equals(value, ignoreCase = true) -> false
        else -> null
    }
}

private fun unwrapJsonValue(value: Any?): Any? {
    return when {
        // JSONObject.NULL becomes Kotlin null, so callers never see the sentinel object.
        value == JSONObject.NULL -> null
        value is JSONObject -> value.toMap()
        value is JSONArray -> value.toList()
        else -> value
    }
}

@Keep
fun JSONObject.optBooleanOrNull(name: String): Boolean? {
    return if (has(name)) toBooleanOrNull(opt(name)) else null
}

@Keep
fun JSONObject.optStringOrNull(name: String): String? {
    // Null when the key is absent or holds JSON null. A present number or boolean comes back as its
    // text.
    return if (isNull(name)) null else optString(name)
}

@Keep
fun JSONArray.toList(): List<Any?> {
    val result = ArrayList<Any?>(length())
    for (index in 0 until length()) {
        result.add(unwrapJsonValue(opt(index)))
    }
    return result
}

@Keep
fun JSONObject.toMap(): Map<String, Any?> {
    val result = HashMap<String, Any?>(length())
    for (key in keys()) {
        result[key] = unwrapJsonValue(opt(key))
    }
    return result
}
