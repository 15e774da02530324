/*
 * Slides a view in or out along one axis by animating translationX or translationY relative to the
 * translation captured by saveState, so saveState should run before applyState or createAnimator.
 * The direction names the motion: a hidden Left view is parked to the right and exits to the left,
 * and the other directions work the same way. Self shifts by the view's own size, while Screen
 * adds screenBounds and the size of the view found by findScreenView.
 */
package io.bidmachine.rendering.model.animation.effect

import android.animation.ObjectAnimator
import android.view.View
import io.bidmachine.rendering.utils.findScreenView
import io.bidmachine.util.screenBounds

class SlideAnimationEffect(
    private val animationDirection: AnimationDirection,
    private val animationBase: AnimationBase
) : AnimationEffect {

    override val isRestorable: Boolean = true
    override val isAnimatable: Boolean = true

    /**
     * Baselines added to every computed offset; both stay 0 until saveState copies the view's
     * translations.
     */
    private var savedTranslationX = 0F
    private var savedTranslationY = 0F

    /**
     * Leftward shift: with Screen, width 200 and screenBounds.left 50 give -250; with Self it is
     * just -200.
     */
    private fun getOffsetLeft(view: View): Float =
        if (animationBase == AnimationBase.Screen)
            (-view.width - view.screenBounds.left).toFloat()
        else
            -view.width.toFloat()

    // Falls back to the view's own width when no screen view is found
    private fun getWidthRight(view: View): Float {
        if (animationBase == AnimationBase.Screen) {
            val screenView = view.findScreenView()
            if (screenView != null) {
                // With a screen view 1080 wide and screenBounds.left 50 this gives 1030.
                return (screenView.width - view.screenBounds.left).toFloat()
            }
        }
        return view.width.toFloat()
    }

    // Falls back to the view's own height when no screen view is found
    private fun getHeightBelow(view: View): Float {
        if (animationBase == AnimationBase.Screen) {
            val screenView = view.findScreenView()
            if (screenView != null) {
                return (screenView.height - view.screenBounds.top).toFloat()
            }
        }
        return view.height.toFloat()
    }

    /**
     * Upward shift: with Screen, height 100 and screenBounds.top 300 give -400; with Self it is
     * -100.
     */
    private fun getOffsetAbove(view: View): Float =
        if (animationBase == AnimationBase.Screen)
            (-view.height - view.screenBounds.top).toFloat()
        else
            -view.height.toFloat()

    /**
     * Resets only the axis this direction moves along and leaves the other translation unchanged.
     */
    override fun restoreState(view: View) {
        when (animationDirection) {
            AnimationDirection.Left, AnimationDirection.Right -> view.translationX = savedTranslationX
            AnimationDirection.Up, AnimationDirection.Down -> view.translationY = savedTranslationY
        }
    }

    override fun saveState(view: View) {
        savedTranslationX = view.translationX
        savedTranslationY = view.translationY
    }

    /**
     * The hidden position is on the side the view enters from, so Left parks it at getWidthRight
     * and Right parks it at getOffsetLeft.
     */
    override fun applyState(view: View, hidden: Boolean) {
        val zero = 0F
        when (animationDirection) {
            AnimationDirection.Left -> view.translationX = savedTranslationX + if (hidden) getWidthRight(view) else zero
            AnimationDirection.Right -> view.translationX = savedTranslationX + if (hidden) getOffsetLeft(view) else zero
            AnimationDirection.Up -> view.translationY = savedTranslationY + if (hidden) getHeightBelow(view) else zero
            AnimationDirection.Down -> view.translationY = savedTranslationY + if (hidden) getOffsetAbove(view) else zero
        }
    }

    /**
     * Animates from the current translation to the baseline when visible, or to the exit side
     * otherwise. The exit side is opposite applyState's hidden side, so Left exits through
     * getOffsetLeft.
     */
    override fun createAnimator(view: View, visible: Boolean): ObjectAnimator = with(view) {
        val zero = 0F
        when (animationDirection) {
            AnimationDirection.Left -> {
                val prop = View.TRANSLATION_X
                val endValue = savedTranslationX + if (visible) zero else getOffsetLeft(view)
                ObjectAnimator.ofFloat(this, prop, endValue)
            }
            AnimationDirection.Right -> {
                val prop = View.TRANSLATION_X
                val endValue = savedTranslationX + if (visible) zero else getWidthRight(view)
                ObjectAnimator.ofFloat(this, prop, endValue)
            }
            AnimationDirection.Up -> {
                val prop = View.TRANSLATION_Y
                val endValue = savedTranslationY + if (visible) zero else getOffsetAbove(view)
                ObjectAnimator.ofFloat(this, prop, endValue)
            }
            AnimationDirection.Down -> {
                val prop = View.TRANSLATION_Y
                val endValue = savedTranslationY + if (visible) zero else getHeightBelow(view)
                ObjectAnimator.ofFloat(this, prop, endValue)
            }
        }
    }
}
