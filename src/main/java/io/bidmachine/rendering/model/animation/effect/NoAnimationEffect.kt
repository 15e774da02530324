/*
 * Empty effect that changes no view state and returns no animator, yet reports itself animatable
 * and not restorable.
 */
package io.bidmachine.rendering.model.animation.effect

import android.animation.Animator
import android.view.View

class NoAnimationEffect : AnimationEffect {
    override val isRestorable: Boolean = false
    override val isAnimatable: Boolean = true

    override fun createAnimator(view: View, visible: Boolean): Animator? = null
}
