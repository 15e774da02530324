/*
 * Draws a rounded horizontal thumb whose position follows a fractional page offset, serving as a
 * scroll indicator for a RecyclerView. attach hands the RecyclerView and this view to a new
 * ScrollHelper, and runUpdate rebinds through the stored runnable. Colours and sizes come from
 * styled attributes read once in the constructor. Nothing is drawn while the item count is below
 * 2.
 */
package games.my.mrgs.showcase.internal.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import resources.Attrs;
import resources.Styleables;
import resources.Styles;

import spacing.ScrollHelper;

public class MRGSScrollBarView extends View {
    private final Paint paint = new Paint();
    private final RectF trackRect = new RectF();
    /**
     * -1 marks an unknown count; onDraw draws nothing while the count is below 2.
     */
    private int itemCount = -1;
    private int currentPosition = -1;
    private float pageOffset = 0;

    private final int thumbColor, trackColor;
    private final int barHeight;
    private final int thumbLength;
    private final int cornerRadius;
    private final int startOffset, endOffset;

    private Runnable updateRunnable;
    private ScrollHelper scrollHelper;

    public MRGSScrollBarView(Context context, AttributeSet attrs) {
        this(context, attrs, Attrs.scrollBarStyle);
    }

    public MRGSScrollBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.scrollBar,
                defStyleAttr, Styles.scrollBarDefault);

        thumbColor = a.getColor(Styleables.scrollBarThumbColor, 0);
        trackColor = a.getColor(Styleables.scrollBarShadowColor, 0);
        barHeight = a.getDimensionPixelSize(Styleables.scrollBarHeight, 5);
        thumbLength = a.getDimensionPixelSize(Styleables.scrollBarThumbLength, 123);
        cornerRadius = a.getDimensionPixelSize(Styleables.scrollBarCornerRadius, 28);
        startOffset = a.getDimensionPixelSize(Styleables.scrollBarStartOffset, 0);
        endOffset = a.getDimensionPixelSize(Styleables.scrollBarEndOffset, 0);
        a.recycle();

        paint.setAntiAlias(true);
        paint.setColor(thumbColor);
        // The shadow uses the track colour, blurred by half the bar height and shifted down by the
        // same amount, so the track shows as a shadow under the thumb.
        paint.setShadowLayer(barHeight / 2f, 1, barHeight / 2f, trackColor);

        // In the layout editor a two-item state is set, so the thumb is visible in previews.
        if (isInEditMode()) {
            setItemCount(2);
            setPageOffset(0, 0.f);
        }
    }

    private void bind(RecyclerView recyclerView, ScrollHelper helper) {
        // Detaching first drops any earlier helper, so only one helper stays attached to this
        // view.
        detach();
        scrollHelper = helper;
        scrollHelper.attach(recyclerView, this);

        updateRunnable = new Runnable() {
            @Override
            public void run() {
                // Resetting itemCount to -1 before rebinding stops setItemCount from skipping the
                // next count, even when it equals the old one.
                itemCount = -1;
                bind(recyclerView, helper);
            }
        };
    }

    private int getItemCount() {
        return itemCount;
    }

    private float thumbOffset(float localOffset) {
        int maxTravel = getMeasuredWidth() - (startOffset + endOffset + thumbLength);
        // Example: width 500, start and end offsets of 10 and a thumb of 123 leave 357 px of
        // travel. An offset of 0.5 gives (int) 178.5 = 178, plus 10, so the thumb's left edge is
        // at 188.
        return (int) (maxTravel * localOffset) + startOffset;
    }

    private float barTop() {
        float top = (getMeasuredHeight() - barHeight) / 2f;
        // Centres the bar vertically, clamped to 0 when the view is shorter than the bar.
        return top < 0 ? 0 : top;
    }

    public void attach(RecyclerView recycler) {
        bind(recycler, new ScrollHelper());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    public void detach() {
        if (scrollHelper != null) {
            scrollHelper.detach();
            scrollHelper = null;
            updateRunnable = null;
        }
    }

    public void setPageOffset(int page, float offset) {
        if (offset < 0 || offset > 1) {
            throw new IllegalArgumentException("Offset must be [0, 1]");
        }
        // Page 0 passes this check even while itemCount is -1 or 0, so an initial offset can be
        // set before the count is known.
        if (page < 0 || (page != 0 && page >= itemCount)) {
            throw new IndexOutOfBoundsException("page must be [0, adapter.getItemCount())");
        }
        currentPosition = page;
        pageOffset = offset;
        invalidate();
    }

    public void runUpdate() {
        if (updateRunnable != null) {
            updateRunnable.run();
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getItemCount() < 2) {
            return;
        }
        float top = barTop();
        float bottom = getMeasuredHeight() - top;
        float tumbLeft = thumbOffset(pageOffset);
        float thumbRight = tumbLeft + thumbLength;
        trackRect.set(tumbLeft, top, thumbRight, bottom);
        canvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, paint);
    }

    public void setCurrentPosition(int position) {
        // Position 0 passes regardless of the count; when itemCount is 0 the call then returns
        // without changing state.
        if (position != 0 && (position < 0 || position >= itemCount)) {
            throw new IndexOutOfBoundsException("Position must be [0, adapter.getItemCount()]");
        }
        if (itemCount == 0) {
            return;
        }
        currentPosition = position;
        invalidate();
    }

    public void setItemCount(int count) {
        // An unchanged count returns early, avoiding a redundant layout request and redraw.
        if (itemCount == count) {
            return;
        }
        itemCount = count;
        requestLayout();
        invalidate();
    }
}
