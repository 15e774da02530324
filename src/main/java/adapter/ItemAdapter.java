package adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ui.ContentViewHolder;

/**
 * An adapter whose items report clicks, with their position, to one listener.
 */
public abstract class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void bindContent(ContentViewHolder holder, int position) {
        holder.itemView.setOnClickListener(v -> {
            int current = holder.getBindingAdapterPosition();
            if (listener != null && current != RecyclerView.NO_POSITION) {
                listener.onItemClick(v, current);
            }
        });
    }
}
