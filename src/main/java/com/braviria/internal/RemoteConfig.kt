/*
 * Wraps a remote JSON config, exposing SDK settings as lazily read nullable properties and the
 * remaining keys as publicJson. Each property is null when its key is absent. Each one is read
 * once, on first access, under lazy's default synchronization, so later changes to originalJson
 * are not reflected after that. publicJson is a separate object built by reparsing the string
 * form.
 */
package com.braviria.internal

import org.json.JSONObject

public class RemoteConfig(internal val originalJson: JSONObject) {

    /**
     * Only a missing key gives null; a present value that is neither a boolean nor the string true
     * or false gives false.
     */
    internal val debugEnabled by lazy { originalJson.takeIf { it.has("debugEnabled") }?.optBoolean("debugEnabled", false) }
    internal val debugRemoteEnabled by lazy { originalJson.takeIf { it.has("debugRemoteEnabled") }?.optBoolean("debugRemoteEnabled") }
    internal val apiHost by lazy { originalJson.takeIf { it.has("apiHost") }?.optString("apiHost") }
    internal val apiUrlPrefix by lazy { originalJson.takeIf { it.has("apiUrlPrefix") }?.optString("apiUrlPrefix") }
    /**
     * A string such as "1500" is coerced to 1500, while an unparsable value such as "abc" yields 0
     * rather than null. Only a missing key gives null, and the same holds for the other timeouts.
     */
    internal val sessionTimeout by lazy { originalJson.takeIf { it.has("sessionTimeout") }?.optLong("sessionTimeout") }
    internal val prefetchTimeout by lazy { originalJson.takeIf { it.has("prefetchTimeout") }?.optLong("prefetchTimeout") }
    internal val backgroundUrlTimeout by lazy { originalJson.takeIf { it.has("backgroundUrlTimeout") }?.optLong("backgroundUrlTimeout") }
    internal val eventsTimeout by lazy { originalJson.takeIf { it.has("eventsTimeout") }?.optLong("eventsTimeout") }
    /**
     * A fractional value such as 3.7 is truncated to 3 by optInt.
     */
    internal val eventsMaxRetries by lazy { originalJson.takeIf { it.has("eventsMaxRetries") }?.optInt("eventsMaxRetries") }
    internal val eventsRetryTimeout by lazy { originalJson.takeIf { it.has("eventsRetryTimeout") }?.optLong("eventsRetryTimeout") }
    internal val eventsBackgroundUrlErrorsEnabled by lazy { originalJson.takeIf { it.has("eventsBackgroundUrlErrorsEnabled") }?.optBoolean("eventsBackgroundUrlErrorsEnabled") }
    internal val eventsErrorServerCallEnabled by lazy { originalJson.takeIf { it.has("eventsErrorServerCallEnabled") }?.optBoolean("eventsErrorServerCallEnabled") }
    internal val eventsIsViewEnabled by lazy { originalJson.takeIf { it.has("eventsIsViewEnabled") }?.optBoolean("eventsIsViewEnabled") }
    internal val prefetchFileRequestRetries by lazy { originalJson.takeIf { it.has("prefetchFileRequestRetries") }?.optInt("prefetchFileRequestRetries") }
    internal val prefetchFileRequestTimeout by lazy { originalJson.takeIf { it.has("prefetchFileRequestTimeout") }?.optLong("prefetchFileRequestTimeout") }
    internal val adCacheFileRequestRetries by lazy { originalJson.takeIf { it.has("adCacheFileRequestRetries") }?.optInt("adCacheFileRequestRetries") }
    internal val adCacheFileRequestTimeout by lazy { originalJson.takeIf { it.has("adCacheFileRequestTimeout") }?.optLong("adCacheFileRequestTimeout") }
    internal val omidPartnerName by lazy { originalJson.takeIf { it.has("omidPartnerName") }?.optString("omidPartnerName") }
    internal val omidPartnerVersion by lazy { originalJson.takeIf { it.has("omidPartnerVersion") }?.optString("omidPartnerVersion") }
    internal val eventsTemplateReadyTimeout by lazy { originalJson.takeIf { it.has("eventsTemplateReadyTimeout") }?.optLong("eventsTemplateReadyTimeout") }

    // Copy of the config without the keys consumed by the SDK itself
    val publicJson: JSONObject by lazy { originalJson.copyWithoutInternalKeys() }

    /**
     * Prints the full original JSON, including the internal keys.
     */
    override fun toString(): String = "RemoteConfig $originalJson"

    /**
     * Reparsing toString() yields an independent object, so the removals below leave originalJson
     * untouched; removing an absent key does nothing.
     */
    private fun JSONObject.copyWithoutInternalKeys() = JSONObject(toString())
        .apply {
            // This key list must match the lazy properties above; a key added there but not here
            // would still appear in publicJson.
            remove("debugEnabled")
            remove("debugRemoteEnabled")
            remove("apiHost")
            remove("apiUrlPrefix")
            remove("sessionTimeout")
            remove("prefetchTimeout")
            remove("backgroundUrlTimeout")
            remove("eventsTimeout")
            remove("eventsMaxRetries")
            remove("eventsRetryTimeout")
            remove("eventsBackgroundUrlErrorsEnabled")
            remove("eventsErrorServerCallEnabled")
            remove("eventsIsViewEnabled")
            remove("prefetchFileRequestRetries")
            remove("prefetchFileRequestTimeout")
            remove("adCacheFileRequestRetries")
            remove("adCacheFileRequestTimeout")
            remove("omidPartnerName")
            remove("omidPartnerVersion")
            remove("eventsTemplateReadyTimeout")
        }
}
