/*
 * Holds a group id and its campaigns, built from JSON or from a stored entity. When built from
 * JSON, each entry of the optional campaigns array is parsed separately, and an entry that throws
 * is logged and skipped. Only parseable campaigns are kept, in array order. Outside code sees only
 * copies of the list and changes it through removal by index.
 */
package app.campaign

import app.entity.CampaignGroupEntity
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.utils.requireNotEmpty
import org.json.JSONArray
import org.json.JSONObject

class CampaignGroup {

    constructor(json: JSONObject) {
        id = json.getString("id").requireNotEmpty { "id cannot be null or empty" }
        this.json = json

        // optJSONArray gives null when the key is absent or not an array, which yields a group
        // with no campaigns.
        val campaignsJson: JSONArray? = json.optJSONArray("campaigns")

        campaignsJson?.let {
            for (i in 0 until it.length()) {
                try {
                    val jsonObject = it.getJSONObject(i)
                    mutableCampaigns.add(app.campaign.Campaign(jsonObject))
                } catch (e: Exception) {
                    MRGSLog.error("${LogTag.TAG} couldn't parse campaign, cause: ", e)
                }
            }
        }
    }

    constructor(entity: CampaignGroupEntity) {
        id = entity.id
        json = JSONObject()
        entity.campaigns.forEach {
            mutableCampaigns.add(app.campaign.Campaign(it))
        }
    }

    val id: String
    val json: JSONObject

    private val mutableCampaigns = mutableListOf<app.campaign.Campaign>()
    /**
     * Each read returns a fresh copy, so editing it leaves the group unchanged.
     */
    val campaigns: MutableList<app.campaign.Campaign>
        get() = mutableCampaigns.toMutableList()

    val campaignCount: Int
        get() = mutableCampaigns.size

    /**
     * Throws IndexOutOfBoundsException for an out-of-range index and returns the removed campaign.
     */
    fun removeCampaign(index: Int) = mutableCampaigns.removeAt(index)
}
