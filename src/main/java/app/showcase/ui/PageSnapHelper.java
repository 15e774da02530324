/*
 * Pager snap helper that reports the page a fling lands on to a PageChangeListener. The
 * superclass's fling handling asks findTargetSnapPosition for the target, which is stored so
 * onFling can pass it on. Only flings the superclass handles are reported.
 */
package app.showcase.ui;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

public class PageSnapHelper extends PagerSnapHelper {

    private final PageChangeListener listener;
    private int selectedPosition = -1;

    public PageSnapHelper(PageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        selectedPosition = super.findTargetSnapPosition(layoutManager, velocityX, velocityY);
        return selectedPosition;
    }

    @Override
    public boolean onFling(int velocityX, int velocityY) {
        boolean result = super.onFling(velocityX, velocityY);

        // -1 means no target position was found, so nothing is reported.
        if (result && selectedPosition != -1) {
            if (listener != null) {
                listener.onPageSelected(selectedPosition);
            }
        }
        return result;
    }

    public interface PageChangeListener {
        void onPageSelected(int position);
    }


}
