package app.spacing;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The given space before the first item and after the last one of a horizontal list.
 */
public class EdgeSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int padding;

    public EdgeSpacingDecoration(int padding) {
        this.padding = padding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == 0) {
            outRect.left = padding;
        }
        if (position == state.getItemCount() - 1) {
            outRect.right = padding;
        }
    }
}
