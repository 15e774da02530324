/*
 * Contract for one visual effect: save a view's state, apply a hidden or shown state, and build an
 * animator toward visibility. The state hooks default to doing nothing.
 */
package io.bidmachine.rendering.model.animation.effect

import android.animation.Animator
import android.view.View

interface AnimationEffect {

    val isRestorable: Boolean

    val isAnimatable: Boolean

    fun restoreState(view: View) = Unit

    fun saveState(view: View) = Unit

    fun applyState(view: View, hidden: Boolean) = Unit

    fun createAnimator(view: View, visible: Boolean): Animator?

}
