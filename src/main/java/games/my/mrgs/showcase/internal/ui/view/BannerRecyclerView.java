/*
 * Plain RecyclerView subclass with no extra behaviour; the two-argument constructor used for XML
 * inflation passes a default style attribute of 0.
 */
package games.my.mrgs.showcase.internal.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class BannerRecyclerView extends RecyclerView {

    public BannerRecyclerView(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerRecyclerView(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
