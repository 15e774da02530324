/*
 * Enum of engaged-click action kinds, each with a string key.
 */
package io.bidmachine.rendering.model.engagedclick

enum class EngagedClickAction(val key: String) {
    EXPAND("expand"),
    COLLAPSE("collapse"),
    VISUAL_DIFF("visual_diff")
}
