/*
 * Campaign holds one showcase campaign, built either from a server JSON object or from a stored
 * CampaignEntity. The JSON path reads and checks each field and keeps the source object. The
 * entity path fills only id and recipientId. It leaves link and the main creative as empty
 * strings, every sized and video creative null, and json as an empty JSONObject.
 */
package games.my.mrgs.showcase.internal.data

import db.getStringOrNull
import db.validateEmpty
import ib.CampaignEntity
import org.json.JSONException
import org.json.JSONObject

class Campaign {
    val id: String
    val link: String
    private val json: JSONObject

    val creativeFile: String?
    val creativeFileHash: String?

    val recipientId: Int

    /**
     * These are size-specific creative variants, each paired with its hash, and any of them may be
     * null.
     */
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

    @Throws(JSONException::class, IllegalArgumentException::class)
    constructor(json: JSONObject) {
        // Required fields: the org.json getString and getInt throw JSONException when a key is
        // missing or has the wrong type, and validateEmpty gets the message for an empty value.
        // Any such failure aborts the whole campaign.
        this.id = json.getString("id").validateEmpty { "id cannot be null or empty" }
        this.link = json.getString("link").validateEmpty { "link cannot be null or empty" }
        this.recipientId = json.getInt("recipient_id")

        this.creativeFile = json.getString("creative_file").validateEmpty { "creative file cannot be null or empty" }
        this.creativeFileHash = json.getString("creative_file_hash").validateEmpty { "creative hash cannot be null or empty" }

        // Sized and video variants are optional and read as nullable, so a campaign lacking them
        // still constructs.
        this.creativeFile800 = json.getStringOrNull("creative_file_800")
        this.creativeFileHash800 = json.getStringOrNull("creative_file_hash_800")
        this.creativeFile1200 = json.getStringOrNull("creative_file_1200")
        this.creativeFileHash1200 = json.getStringOrNull("creative_file_hash_1200")
        this.creativeFile1920 = json.getStringOrNull("creative_file_1920")
        this.creativeFileHash1920 = json.getStringOrNull("creative_file_hash_1920")
        this.creativeFile2400 = json.getStringOrNull("creative_file_2400")
        this.creativeFileHash2400 = json.getStringOrNull("creative_file_hash_2400")

        this.creativeVideoFile = json.getStringOrNull("creative_video_file")
        this.creativeVideoFileHash = json.getStringOrNull("creative_video_file_hash")

        this.json = json
    }

    constructor(entity: CampaignEntity) {
        this.id = entity.id
        this.recipientId = entity.recipientId

        // An empty string fills the non-null type because the entity carries no link, and the main
        // creative below is handled the same way.
        this.link = ""

        this.creativeFile = ""
        this.creativeFileHash = ""
        this.creativeFile800 = null
        this.creativeFileHash800 = null
        this.creativeFile1200 = null
        this.creativeFileHash1200 = null
        this.creativeFile1920 = null
        this.creativeFileHash1920 = null
        this.creativeFile2400 = null
        this.creativeFileHash2400 = null
        this.creativeVideoFile = null
        this.creativeVideoFileHash = null

        this.json = JSONObject()
    }
}
