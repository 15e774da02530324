package spacing;

import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.showcase.internal.ui.view.MRGSScrollBarView;

/**
 * Moves a scroll bar with a list: the item count and, on each scroll, the current page and how far
 * the list has scrolled.
 */
public class ScrollHelper extends RecyclerView.OnScrollListener {
    private RecyclerView recyclerView;
    private MRGSScrollBarView bar;

    public void attach(RecyclerView recyclerView, MRGSScrollBarView bar) {
        this.recyclerView = recyclerView;
        this.bar = bar;
        recyclerView.addOnScrollListener(this);
        update();
    }

    public void detach() {
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(this);
            recyclerView = null;
            bar = null;
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        update();
    }

    private void update() {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        int count = adapter != null ? adapter.getItemCount() : 0;
        bar.setItemCount(count);
        int range = recyclerView.computeHorizontalScrollRange() - recyclerView.computeHorizontalScrollExtent();
        if (range > 0 && count > 1) {
            // The bar's offset runs over the whole list: 0 at its start, 1 at its end.
            float offset = Math.min(1f, Math.max(0f, recyclerView.computeHorizontalScrollOffset() / (float) range));
            bar.setPageOffset(Math.round(offset * (count - 1)), offset);
        }
    }
}
