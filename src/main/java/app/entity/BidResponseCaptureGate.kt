package app.entity

/**
 * A stored campaign group: its id and campaigns.
 */
class BidResponseCaptureGate(val id: String, val campaigns: Iterable<BidResponseCaptureConfig>)
