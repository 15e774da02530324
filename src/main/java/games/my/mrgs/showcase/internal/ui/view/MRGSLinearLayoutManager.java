/*
 * Linear layout manager that sizes the RecyclerView and its children from an aspect-ratio
 * resource. onMeasure chooses a measured size that fits a banner of that ratio plus padding. That
 * size is recorded through setMeasuredDimension into measuredWidth and measuredHeight, and
 * measureChild then derives each child's width from the stored height. Auto-measure is turned off
 * so RecyclerView calls this onMeasure, and measureChildWithMargins goes through measureChild, so
 * child margins are not added.
 */
package games.my.mrgs.showcase.internal.ui.view;

import androidx.core.content.res.ResourcesCompat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import resources.Dimens;

public final class MRGSLinearLayoutManager extends LinearLayoutManager {
    float aspectRatio;
    int sidePadding;
    int verticalPadding;

    private int measuredHeight;
    private int measuredWidth;

    private final Rect tmpRect = new Rect();

    public MRGSLinearLayoutManager(Context context, int orientation, boolean reverse) {
        super(context, orientation, reverse);
        loadDimensions(context);
    }

    private void loadDimensions(Context context) {
        Resources resources = context.getResources();
        sidePadding = resources.getDimensionPixelSize(Dimens.sidePadding);
        verticalPadding = resources.getDimensionPixelSize(Dimens.itemSpacing);
        aspectRatio = ResourcesCompat.getFloat(resources, Dimens.aspectRatio);
    }

    @Override
    public void measureChild(View child, int widthUsed, int heightUsed) {
        // When the bounds are wider than tall, child width is height times ratio, otherwise height
        // divided by ratio. Example: 1000 x 400 with ratio 2 gives a width of 800.
        int width2Use = measuredWidth > measuredHeight
                ? (int) (measuredHeight * aspectRatio)
                : (int) (measuredHeight / aspectRatio);
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        Rect decorInsets = tmpRect;
        calculateItemDecorationsForChild(child, decorInsets);

        // Item decoration insets count as used space, so the child spec leaves room for them. The
        // child's height comes from its own layout params.
        widthUsed += decorInsets.left + decorInsets.right;
        heightUsed += decorInsets.top + decorInsets.bottom;
        child.measure(
                RecyclerView.LayoutManager.getChildMeasureSpec(getWidth(), getWidthMode(),
                        getPaddingLeft() + getPaddingRight() + widthUsed, width2Use,
                        canScrollHorizontally()),
                RecyclerView.LayoutManager.getChildMeasureSpec(getHeight(), getHeightMode(),
                        getPaddingTop() + getPaddingBottom() + heightUsed, lp.height,
                        canScrollVertically()));
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        // Returning false makes RecyclerView delegate measurement to this onMeasure instead of
        // running its auto-measure pass.
        return false;
    }

    @Override
    public void measureChildWithMargins(View child, int widthUsed, int heightUsed) {
        measureChild(child, widthUsed, heightUsed);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int width = View.MeasureSpec.getSize(widthSpec);
        int height = View.MeasureSpec.getSize(heightSpec);

        if (width > height) {
            // Example with ratio 2 and sidePadding 50: bounds of 1200 x 400 give 800 + 100 = 900 <
            // 1200, so the specs are kept. With a width of 800 and the same height, the else
            // branch shrinks the height to (800 - 100) / 2 = 350.
            int widthByHeight = (int) (height * aspectRatio) + sidePadding * 2;
            if (widthByHeight < width) {
                setMeasuredDimension(widthSpec, heightSpec);
                super.onMeasure(recycler, state, widthSpec, heightSpec);
            } else {
                int mode = View.MeasureSpec.getMode(heightSpec);
                width -= sidePadding * 2;
                int newHeight = (int) (width / aspectRatio);
                int newHeightSpec = View.MeasureSpec.makeMeasureSpec(newHeight, mode);
                setMeasuredDimension(width + sidePadding * 2, newHeight);
                super.onMeasure(recycler, state, widthSpec, newHeightSpec);
            }
        } else {
            // Portrait branch: it compares height divided by ratio plus all padding against the
            // width. When that does not fit, the height becomes the width minus the padding,
            // multiplied by the ratio.
            int heigthByWidth = (int) (height / aspectRatio) + sidePadding * 2 + verticalPadding * 2;
            if (heigthByWidth < width) {
                setMeasuredDimension(widthSpec, heightSpec);
                super.onMeasure(recycler, state, widthSpec, heightSpec);
            } else {
                int mode = View.MeasureSpec.getMode(heightSpec);
                width -= sidePadding * 2 + verticalPadding * 2;
                int newHeigth = (int) (width * aspectRatio);
                int newHeightSpec = View.MeasureSpec.makeMeasureSpec(newHeigth, mode);
                setMeasuredDimension(width + sidePadding * 2 + verticalPadding * 2, newHeigth);
                super.onMeasure(recycler, state, widthSpec, newHeightSpec);
            }
        }
    }

    @Override
    public void setMeasuredDimension(int widthSize, int heightSize) {
        super.setMeasuredDimension(widthSize, heightSize);
        // Callers pass either full measure specs or plain sizes; getSize keeps only the size bits
        // in both cases, and the stored values feed measureChild.
        measuredWidth = View.MeasureSpec.getSize(widthSize);
        measuredHeight = View.MeasureSpec.getSize(heightSize);
    }

    public MRGSLinearLayoutManager(Context context, AttributeSet attributeSet, int defStyleAttr,
                                   int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        loadDimensions(context);
    }
}
