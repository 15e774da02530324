/*
 * Pairs a creative profile with its source; DEFAULT is REGULAR with source NONE.
 */
package io.bidmachine.rendering.model.engagedclick

class CreativeProfileInfo(
    val creativeProfile: CreativeProfile,
    val profileSource: ProfileSource
) {
    companion object {
        val DEFAULT = CreativeProfileInfo(CreativeProfile.REGULAR, ProfileSource.NONE)
    }
}
