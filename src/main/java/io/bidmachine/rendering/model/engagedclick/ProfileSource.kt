/*
 * Enum of where a creative profile came from, each with a string key.
 */
package io.bidmachine.rendering.model.engagedclick

enum class ProfileSource(val key: String) {
    BID_ATTR_13("bid_attr_13"),
    ADM_HINT("adm_hint"),
    NONE("none")
}
