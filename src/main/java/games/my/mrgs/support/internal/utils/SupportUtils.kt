/*
 * Finds the support params: an instance already in the SDK module map wins, otherwise one is built
 * from the MyGamesSupport JSON section.
 */
package games.my.mrgs.support.internal.utils

import games.my.mrgs.support.MRGSMyGamesSupportParams
import org.json.JSONObject
import games.my.mrgs.MRGSModule

private const val J_HOST = "host"
private const val J_MY_GAMES_SUPPORT = "MyGamesSupport"

fun findMyGamesSupportParams(
    sdkParams: Map<Class<out MRGSModule>, MRGSModule>,
    xmlParams: Map<String, JSONObject?>,
): MRGSMyGamesSupportParams? {
    if (sdkParams.containsKey(MRGSMyGamesSupportParams::class.java)) {
        return sdkParams[MRGSMyGamesSupportParams::class.java] as MRGSMyGamesSupportParams
    }

    return parseMyGamesSupport(xmlParams[J_MY_GAMES_SUPPORT])
}

private fun parseMyGamesSupport(json: JSONObject?): MRGSMyGamesSupportParams? {
    // An absent or empty section yields null rather than an empty params object.
    if (json == null || json.length() <= 0) return null

    return MRGSMyGamesSupportParams().apply {
        // A missing host and an empty host both become null.
        host = json.optString(J_HOST).ifEmpty { null }
    }
}
