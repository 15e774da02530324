/*
 * Fades a view by animating alpha toward 0 or toward the alpha recorded by saveState, which starts
 * at 1 until saveState runs. applyState with hidden sets alpha to 0, and each animator starts from
 * the view's current alpha. It reports itself restorable but not animatable.
 */
package io.bidmachine.rendering.model.animation.effect

import android.animation.ObjectAnimator
import android.view.View

class FadeAnimationEffect : AnimationEffect {

    override val isRestorable: Boolean = true
    override val isAnimatable: Boolean = false

    private var alpha = 1F

    override fun restoreState(view: View) {
        view.alpha = alpha
    }

    override fun saveState(view: View) {
        alpha = view.alpha
    }

    override fun applyState(view: View, hidden: Boolean) {
        view.alpha = if (hidden) 0f else alpha
    }

    override fun createAnimator(view: View, visible: Boolean): ObjectAnimator {
        return ObjectAnimator.ofFloat(view, View.ALPHA, if (visible) alpha else 0f)
    }
}
