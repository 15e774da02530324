package app.entity

/**
 * A stored campaign: its id and recipient.
 */
class BidResponseCaptureConfig(val id: String, val recipientId: Int)
