/*
 * Holds the easing curve and the duration for one animation.
 */
package io.bidmachine.rendering.model.animation

import io.bidmachine.rendering.model.animation.easing.Easing

class AnimationTiming(
    val easing: Easing,
    val duration: Long
)
