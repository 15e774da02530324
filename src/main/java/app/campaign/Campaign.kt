/*
 * Holds one campaign's id, link, recipient id, required creative file and hash, and optional
 * size-specific and video creatives. It is built either from a JSON object, where any missing or
 * empty required field throws, or from a stored entity that restores only id and recipient id. The
 * JSON source is kept privately, as an empty object for entity-built instances.
 */
package app.campaign

import app.entity.CampaignEntity
import games.my.mrgs.internal.utils.optStringOrNull
import games.my.mrgs.internal.utils.requireNotEmpty
import org.json.JSONObject

class Campaign {
    val id: String
    val link: String
    val recipientId: Int
    val creativeFile: String
    val creativeFileHash: String
    val creativeFile800: String?
    val creativeFileHash800: String?
    val creativeFile1200: String?
    val creativeFileHash1200: String?
    val creativeFile1920: String?
    val creativeFileHash1920: String?
    val creativeFile2400: String?
    val creativeFileHash2400: String?
    val creativeVideoFile: String?
    val creativeVideoFileHash: String?

    constructor(json: JSONObject) {
        // A missing key makes getString throw JSONException, and an empty value is rejected by
        // requireNotEmpty, so a bad entry fails construction instead of yielding a partial
        // campaign.
        id = json.getString("id").requireNotEmpty { "id cannot be null or empty" }
        link = json.getString("link").requireNotEmpty { "link cannot be null or empty" }
        // getInt throws when the key is absent or its value cannot be converted to an int.
        recipientId = json.getInt("recipient_id")

        creativeFile = json.getString("creative_file").requireNotEmpty { "creative file cannot be null or empty" }
        creativeFileHash =
            json.getString("creative_file_hash").requireNotEmpty { "creative hash cannot be null or empty" }

        // Each size-specific file and hash is optional and stays null when its key is absent or null.
        creativeFile800 = json.optStringOrNull("creative_file_800")
        creativeFileHash800 = json.optStringOrNull("creative_file_hash_800")
        creativeFile1200 = json.optStringOrNull("creative_file_1200")
        creativeFileHash1200 = json.optStringOrNull("creative_file_hash_1200")
        creativeFile1920 = json.optStringOrNull("creative_file_1920")
        creativeFileHash1920 = json.optStringOrNull("creative_file_hash_1920")
        creativeFile2400 = json.optStringOrNull("creative_file_2400")
        creativeFileHash2400 = json.optStringOrNull("creative_file_hash_2400")
        creativeVideoFile = json.optStringOrNull("creative_video_file")
        creativeVideoFileHash = json.optStringOrNull("creative_video_file_hash")

        this.json = json
    }

    constructor(entity: CampaignEntity) {
        id = entity.id
        recipientId = entity.recipientId
        // The entity carries no link or creative data, so these non-null fields become empty
        // strings, which callers cannot tell apart from real values by type alone.
        link = ""

        creativeFile = ""
        creativeFileHash = ""

        creativeFile800 = null
        creativeFileHash800 = null
        creativeFile1200 = null
        creativeFileHash1200 = null
        creativeFile1920 = null
        creativeFileHash1920 = null
        creativeFile2400 = null
        creativeFileHash2400 = null
        creativeVideoFile = null
        creativeVideoFileHash = null

        // Entity-built campaigns keep an empty JSON object, not a rebuilt copy of their data.
        json = JSONObject()
    }

    /**
     * With no primary constructor, both secondary constructors must assign this val, and both do.
     */
    private val json: JSONObject
}
