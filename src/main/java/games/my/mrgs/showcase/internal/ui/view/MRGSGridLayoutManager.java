/*
 * Grid layout manager that forces every child to one fixed size, derived from the display width,
 * span count, side padding, item spacing and an aspect ratio. It does this by rewriting every set
 * of layout params it generates. The dimension resources are read only when it is attached to a
 * RecyclerView, so params should be generated after attachment.
 */
package games.my.mrgs.showcase.internal.ui.view;

import androidx.core.content.res.ResourcesCompat;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import resources.Dimens;

public final class MRGSGridLayoutManager extends GridLayoutManager {
    float aspectRatio;
    int sidePadding;
    int spacing;

    private final DisplayMetrics displayMetrics = new DisplayMetrics();
    private final Context context;

    public MRGSGridLayoutManager(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        this.context = context;
    }

    private void loadDimensions(Context context) {
        Resources resources = context.getResources();
        sidePadding = resources.getDimensionPixelSize(Dimens.sidePadding);
        spacing = resources.getDimensionPixelSize(Dimens.itemSpacing);
        aspectRatio = ResourcesCompat.getFloat(resources, Dimens.aspectRatio);
    }

    private RecyclerView.LayoutParams applyItemSize(RecyclerView.LayoutParams layoutParams) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Uses the full display width rather than the RecyclerView's own width, so item size
        // follows the screen.
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int mode = width - sidePadding * 2;
        // Example: width 1080, sidePadding 20, spanCount 2 and spacing 10 give (1080 - 40) / 2 -
        // 10 = 510 px wide; with ratio 1.5 the height is 340.
        int size = mode / getSpanCount() - spacing;
        int height = (int) (size / aspectRatio);
        layoutParams.height = height;
        layoutParams.width = size;
        return layoutParams;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return applyItemSize(super.generateDefaultLayoutParams());
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return applyItemSize(super.generateLayoutParams(lp));

    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        loadDimensions(recyclerView.getContext());
        // Removes existing children so they are laid out again with params based on the freshly
        // loaded dimensions.
        removeAllViews();
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        // Removes views and clears the recycler's scrap and cache on detach, so views sized for
        // this window are not reused.
        removeAllViews();
        recycler.clear();
        super.onDetachedFromWindow(recyclerView, recycler);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return applyItemSize(super.generateLayoutParams(c, attrs));
    }

    public MRGSGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
        this.context = context;
    }
}
