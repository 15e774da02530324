package app.entity

/**
 * A stored campaign: its id and recipient.
 */
class CampaignEntity(val id: String, val recipientId: Int)
