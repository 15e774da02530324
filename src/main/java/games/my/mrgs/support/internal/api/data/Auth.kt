/*
 * Parses an auth response into a required code and expiry plus an optional pair of token strings
 * read from a nested object.
 */
package games.my.mrgs.support.internal.api.data

import org.json.JSONObject

private const val J_CODE = "code"
private const val J_EXPIRES = "expires"
private const val J_TOKENS = "tokens"

private const val J_CENTRIFUGE = "centrifuge"
private const val J_REQUEST = "request"

internal class Auth(json: JSONObject) {

    val code: String
    val expires: Long
    val token: Token?

    init {
        this.code = json.getString(J_CODE)
        this.expires = json.getLong(J_EXPIRES)
        // A missing tokens entry leaves token null, while a missing code or expires makes
        // getString or getLong throw JSONException.
        this.token = json.optJSONObject(J_TOKENS)?.let { Token(it) }
    }

    class Token internal constructor(json: JSONObject) {
        val centrifuge: String
        val request: String

        init {
            this.centrifuge = json.getString(J_CENTRIFUGE)
            this.request = json.getString(J_REQUEST)
        }
    }
}
