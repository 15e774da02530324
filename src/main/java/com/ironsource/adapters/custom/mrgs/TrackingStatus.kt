/*
 * Holds the tracking status values that createAdsSettings stores under attConsent.
 */
package com.ironsource.adapters.custom.mrgs

enum class TrackingStatus(val status: String) {
    UNKNOWN("unknown"),
    AUTHORIZED("authorized"),
    RESTRICTED("restricted")
}
