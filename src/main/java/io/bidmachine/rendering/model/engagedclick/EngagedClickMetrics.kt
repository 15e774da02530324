/*
 * Carries one engaged-click result: the action, the profile and its source, optional diff scores
 * and the interaction duration. toString writes every field as a "name - value" pair.
 */
package io.bidmachine.rendering.model.engagedclick

class EngagedClickMetrics(
    val engagedClickAction: EngagedClickAction,
    val profile: CreativeProfile,
    val source: ProfileSource,
    val diffScore: Double?,
    val ambientDiff: Double?,
    val interactionDurationMs: Long
) {
    override fun toString(): String {
        return "engagedClickAction - $engagedClickAction, profile - $profile, source - $source, diffScore - $diffScore, ambientDiff - $ambientDiff, interactionDurationMs - $interactionDurationMs"
    }
}
