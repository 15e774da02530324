package app.entity

/**
 * A stored campaign group: its id and campaigns.
 */
class CampaignGroupEntity(val id: String, val campaigns: Iterable<CampaignEntity>)
