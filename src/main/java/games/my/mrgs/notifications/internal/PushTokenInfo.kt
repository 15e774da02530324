/*
 * Pairs a push provider name with its token and converts the pair to and from JSON, using the same
 * two keys in both directions.
 */
package games.my.mrgs.notifications.internal

import org.json.JSONException
import org.json.JSONObject

class PushTokenInfo(val provider: String, val token: String) {

    /**
     * getString throws JSONException when either key is absent, so a partial object never yields
     * an instance.
     */
    @Throws(JSONException::class)
    constructor(jsonObject: JSONObject) : this(
        jsonObject.getString("provider"),
        jsonObject.getString("token")
    )

    /**
     * The keys match the JSON constructor, so toJson output reads back into an equal pair.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("provider", provider)
        json.put("token", token)
        return json
    }

    override fun toString(): String {
        return "PushTokenInfo(provider='$provider', token=$token)"
    }
}
