/*
 * Lays out ad form elements in a RelativeLayout whose children carry AdLayoutParams.
 * AdLayoutParams.apply turns an ElementLayoutParams into size ratios, margins and RelativeLayout
 * rules. Each edge is anchored to another element's view, found by name, or to the parent; center
 * anchors take precedence, and an axis pinned to both parent edges becomes centered. On every
 * measure pass, ElementLayout first rewrites the width or height of each child whose ratio is a
 * strict fraction, then lets RelativeLayout measure and place children as usual. Touch events are
 * passed to DetectTouchUtils before normal dispatch.
 */
package io.bidmachine.rendering.internal.view

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout

import com.safedk.android.analytics.brandsafety.DetectTouchUtils

import io.bidmachine.rendering.internal.AdFormElement
import io.bidmachine.rendering.model.ElementAnchor
import io.bidmachine.rendering.model.ElementLayoutParams
import io.bidmachine.rendering.model.SideType

class ElementLayout(context: Context) : RelativeLayout(context) {

    private fun applyChildSize(
        parentWidth: Int,
        parentHeight: Int,
        child: View,
        childParams: AdLayoutParams
    ) {
        // Only a ratio strictly between 0 and 1 scales the child. The default of 1, anything
        // larger, or 0 and below leaves the size untouched, as does a null from resolveDimension.
        if (childParams.widthRatio > 0 && childParams.widthRatio < 1) {
            // Example: a MATCH_PARENT base in a 1080 px content width with ratio 0.5 gives 540,
            // and a fixed base of 300 with ratio 0.25 gives 75. The base size is scaled, not the
            // current one, so repeated passes do not compound.
            resolveDimension(
                childParams.baseWidth,
                parentWidth,
                child.measuredWidth,
                childParams.widthRatio
            )?.let { childParams.width = it }
        }
        if (childParams.heightRatio > 0 && childParams.heightRatio < 1) {
            resolveDimension(
                childParams.baseHeight,
                parentHeight,
                child.measuredHeight,
                childParams.heightRatio
            )?.let { childParams.height = it }
        }
    }

    /**
     * This override does not measure the children itself. It only rewrites their params and leaves
     * the measuring to super.onMeasure. Parent sizes are content sizes, with padding removed.
     */
    override fun measureChildren(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth =
            MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        val parentHeight =
            MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val childParams = child.layoutParams
            if (childParams is AdLayoutParams) {
                applyChildSize(parentWidth, parentHeight, child, childParams)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Params must be rewritten before super.onMeasure so RelativeLayout measures the children
        // with the scaled sizes.
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun dispatchTouchEvent(me: MotionEvent): Boolean {
        // Every event is reported first; the return value comes only from the superclass.
        DetectTouchUtils.viewOnTouch("io.bidmachine", this, me)
        return super.dispatchTouchEvent(me)
    }

    fun resolveDimension(
        baseSize: Int,
        parentSize: Int,
        measuredSize: Int,
        ratio: Float
    ): Int? {
        val resolved = when {
            baseSize > 0 -> baseSize
            baseSize == LayoutParams.MATCH_PARENT -> parentSize
            // This is the child's size from an earlier pass, because the superclass measures only
            // after this runs. On the first pass it can be 0.
            baseSize == LayoutParams.WRAP_CONTENT -> measuredSize
            else -> return null
        }
        // A zero source size, such as an unmeasured child or a zero-size parent spec, yields null
        // so the caller keeps the current dimension instead of setting 0.
        if (resolved == 0) return null
        // Rounds to the nearest whole number; for example, 333 * 0.5 = 166.5 becomes 167.
        return Math.round(resolved * ratio)
    }

    class AdLayoutParams(
        width: Int,
        height: Int
    ) : RelativeLayout.LayoutParams(width, height) {

        /**
         * The originally requested sizes are kept here because width and height are overwritten
         * with scaled values during measuring.
         */
        val baseWidth: Int = width
        val baseHeight: Int = height

        /**
         * Only apply sets these ratios. The default of 1 means no scaling to ElementLayout.
         */
        var widthRatio: Float = 1f
            private set
        var heightRatio: Float = 1f
            private set

        private fun addRuleIfValid(rule: ElementAnchor?, ruleType: Int, dpValue: Int): Boolean {
            // A center anchor counts only if it is present and its center offset is non-negative;
            // no other anchor field is read. Returning true tells apply to skip the edge anchors
            // on that axis.
            if (dpValue < 0 || rule == null) return false
            addRule(ruleType)
            return true
        }

        private fun findAnchorView(
            elements: List<AdFormElement>,
            anchorId: String?
        ): View? {
            // A null or empty name means there is no target. Otherwise the first element with that
            // name supplies the view, which may itself be null.
            if (anchorId.isNullOrEmpty()) return null
            return elements.find { it.params.name == anchorId }?.view
        }

        private fun addAnchorRule(
            anchor: ElementAnchor?,
            side: SideType,
            sameRule: Int,
            crossRule: Int,
            parentRule: Int,
            adFormList: List<AdFormElement>
        ) {
            if (anchor == null) return
            val view = findAnchorView(adFormList, anchor.targetName)
            if (view != null) {
                // Anchoring to the same side aligns the edges, and anchoring to the opposite side
                // places this element beside the target. For example, a top anchor whose side is
                // Bottom yields BELOW the target view's id.
                val rule = if (anchor.side == side) sameRule else crossRule
                addRule(rule, view.id)
            } else {
                // When no target view is found, the element aligns with the parent's edge on this
                // side.
                addRule(parentRule)
            }
        }

        private fun addVerticalRules(
            top: ElementAnchor?,
            bottom: ElementAnchor?,
            adFormList: List<AdFormElement>
        ) {
            addAnchorRule(
                top,
                SideType.Top,
                RelativeLayout.ALIGN_TOP,
                RelativeLayout.BELOW,
                RelativeLayout.ALIGN_PARENT_TOP,
                adFormList
            )
            addAnchorRule(
                bottom,
                SideType.Bottom,
                RelativeLayout.ALIGN_BOTTOM,
                RelativeLayout.ABOVE,
                RelativeLayout.ALIGN_PARENT_BOTTOM,
                adFormList
            )
        }

        private fun addHorizontalRules(
            left: ElementAnchor?,
            right: ElementAnchor?,
            adFormList: List<AdFormElement>
        ) {
            addAnchorRule(
                left,
                SideType.Left,
                RelativeLayout.ALIGN_LEFT,
                RelativeLayout.RIGHT_OF,
                RelativeLayout.ALIGN_PARENT_LEFT,
                adFormList
            )
            addAnchorRule(
                right,
                SideType.Right,
                RelativeLayout.ALIGN_RIGHT,
                RelativeLayout.LEFT_OF,
                RelativeLayout.ALIGN_PARENT_RIGHT,
                adFormList
            )
        }

        private fun applyCenterRules() {
            // A verb-only rule added with addRule(verb) is stored as RelativeLayout.TRUE, which is
            // -1, so the checks below detect the parent-edge fallbacks that addAnchorRule adds.
            val rules = this.rules
            // Aligned to both left and right parent edges: center horizontally instead
            if (widthRatio > 0 || baseWidth > 0) {
                // Example: left and right anchors without found targets both fall back to parent
                // edges and become CENTER_HORIZONTAL. With the default ratio of 1 the size check
                // passes even for a MATCH_PARENT or WRAP_CONTENT base.
                if (rules[RelativeLayout.ALIGN_PARENT_LEFT] == -1
                    && rules[RelativeLayout.ALIGN_PARENT_RIGHT] == -1
                ) {
                    removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                }
            }
            // Aligned to both top and bottom parent edges: center vertically instead
            if (heightRatio > 0 || baseHeight > 0) {
                if (rules[RelativeLayout.ALIGN_PARENT_TOP] == -1
                    && rules[RelativeLayout.ALIGN_PARENT_BOTTOM] == -1
                ) {
                    removeRule(RelativeLayout.ALIGN_PARENT_TOP)
                    removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    addRule(RelativeLayout.CENTER_VERTICAL)
                }
            }
        }

        fun apply(
            context: Context,
            elementLayoutParams: ElementLayoutParams,
            adFormList: List<AdFormElement>
        ) {
            // Ratios are stored here and read by ElementLayout on the next measure pass. Rules are
            // added on top of any already present; nothing is cleared.
            widthRatio = elementLayoutParams.widthRatio
            heightRatio = elementLayoutParams.heightRatio
            setMargins(
                elementLayoutParams.getLeftMargin(context), // Left
                elementLayoutParams.getTopMargin(context), // Top
                -elementLayoutParams.getRightMargin(context), // Right
                -elementLayoutParams.getBottomMargin(context) // Bottom
            )
            // Resolve top and bottom anchors
            val top = elementLayoutParams.topAnchor
            val bottom = elementLayoutParams.bottomAnchor
            // Center should override any other alignment anchors
            if (!addRuleIfValid(
                    elementLayoutParams.centerVerticalAnchor,
                    RelativeLayout.CENTER_VERTICAL,
                    elementLayoutParams.getVerticalCenter(context)
                )
            ) {
                // Edge anchors for this axis are added only when no valid vertical center anchor
                // was added.
                addVerticalRules(top, bottom, adFormList)
            }
            // Resolve left and right anchors
            val left = elementLayoutParams.leftAnchor
            val right = elementLayoutParams.rightAnchor
            // Center should override any other alignment anchors
            if (!addRuleIfValid(
                    elementLayoutParams.centerHorizontalAnchor,
                    RelativeLayout.CENTER_HORIZONTAL,
                    elementLayoutParams.getHorizontalCenter(context)
                )
            ) {
                addHorizontalRules(left, right, adFormList)
            }
            // This must run last because it inspects the parent-edge rules added by the vertical
            // and horizontal steps above.
            applyCenterRules()
        }
    }
}
