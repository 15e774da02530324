/*
 * RollerAds groups the campaigns of one roller, built from server JSON or from a stored
 * RollerAdsEntity. Callers can read a copy of the list, count it and remove entries by index.
 */
package games.my.mrgs.showcase.internal.data

import db.validateEmpty
import games.my.mrgs.MRGSLog
import hb.LogTag
import ib.RollerAdsEntity
import org.json.JSONException
import org.json.JSONObject

class RollerAds {
    val id: String
    val json: JSONObject
    private val campaigns: MutableList<Campaign> = ArrayList()

    @Throws(JSONException::class, IllegalArgumentException::class)
    constructor(json: JSONObject) {
        this.id = json.getString("id").validateEmpty { "id cannot be null or empty" }
        this.json = json
        // A missing or non-array "campaigns" key leaves the list empty. A failing element is
        // logged and skipped, so three entries with the second lacking "link" yield two campaigns.
        val campaignsArray = json.optJSONArray("campaigns")
        if (campaignsArray != null) {
            val length = campaignsArray.length()
            for (i in 0 until length) {
                try {
                    val campaignDescription = campaignsArray.getJSONObject(i)
                    campaigns.add(Campaign(campaignDescription))
                } catch (e: Exception) {
                    MRGSLog.error(LogTag.getTag() + " couldn't parse campaign, cause: ", e)
                }
            }
        }
    }

    constructor(entity: RollerAdsEntity) {
        this.id = entity.id
        this.json = JSONObject()

        for (campaignEntity in entity.campaigns) {
            campaigns.add(Campaign(campaignEntity))
        }
    }

    fun getCampaigns(): List<Campaign> {
        // Returns a copy, so removals must go through removeCampaign.
        return ArrayList(campaigns)
    }

    fun getCampaignCount(): Int {
        return campaigns.size
    }

    /**
     * removeAt throws IndexOutOfBoundsException when n is outside 0 until the count.
     */
    fun removeCampaign(n: Int): Campaign {
        return campaigns.removeAt(n)
    }
}
