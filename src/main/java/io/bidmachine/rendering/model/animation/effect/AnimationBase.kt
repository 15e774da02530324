/*
 * Keyed enum that picks whether slide offsets are measured from the view itself or from the
 * screen; fromKey looks a constant up by key and returns it as nullable.
 */
package io.bidmachine.rendering.model.animation.effect

import io.bidmachine.util.KeyedValue
import io.bidmachine.util.findByKey

enum class AnimationBase(override val key: String) : KeyedValue {
    Self("self"),
    Screen("screen");

    companion object {
        fun fromKey(key: String?): AnimationBase? = values().findByKey(key)
    }
}
