package ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import campaign.ImageInfo;

import resources.Ids;
import resources.Layouts;

/**
 * A showcase item: the campaign's image and, when asked for, a label naming its quality.
 */
public class ContentViewHolder extends RecyclerView.ViewHolder {
    protected final ImageView image;
    private final TextView qualityLabel;

    public ContentViewHolder(ViewGroup parent) {
        this(LayoutInflater.from(parent.getContext()).inflate(Layouts.showcaseItem, parent, false));
    }

    protected ContentViewHolder(View view) {
        super(view);
        image = view.findViewById(Ids.itemImage);
        qualityLabel = view.findViewById(Ids.itemQuality);
    }

    public void bind(ImageInfo imageInfo) {
        image.setImageBitmap(imageInfo.bitmap);
    }

    public void setQualityLabel(String label) {
        qualityLabel.setVisibility(View.VISIBLE);
        qualityLabel.setText(label);
    }
}
