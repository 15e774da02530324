/*
 * Keyed enum of the four slide directions; fromKey resolves a string key such as "left" to its
 * constant and returns it as nullable.
 */
package io.bidmachine.rendering.model.animation.effect

import io.bidmachine.util.KeyedValue
import io.bidmachine.util.findByKey

enum class AnimationDirection(override val key: String) : KeyedValue {
    Left("left"),
    Right("right"),
    Up("up"),
    Down("down");

    companion object {
        fun fromKey(key: String?): AnimationDirection? = values().findByKey(key)
    }
}
