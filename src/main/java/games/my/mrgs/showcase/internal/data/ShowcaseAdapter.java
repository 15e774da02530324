/*
 * Binds showcase campaigns to RecyclerView items and drives video autoplay. Each bind asks
 * DataSource for an image sized to the list height, and once a high-quality image is shown it also
 * asks for the video file. DataSource later reports readiness, progress or failure, and each
 * report rebinds items. playingPosition holds the item currently playing and pendingPosition the
 * item chosen as the start, both -1 when unset; updatePlayback stops the old item before it starts
 * the new one. release detaches the listener and cancels loads, and resume attaches it again.
 */
package games.my.mrgs.showcase.internal.data;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.campaign.Campaign;
import adapter.ItemAdapter;
import app.campaign.FirstVisibleItemListener;
import campaign.ImageInfo;

import events.FailureReport;

import games.my.mrgs.showcase.internal.utils.AdsUtils;

import resources.Dimens;

import ui.ContentViewHolder;
import ui.VideoViewHolder;

import java.io.File;

import kotlin.Unit;

public class ShowcaseAdapter extends ItemAdapter implements DataSource.ContentListener {

    private final Context context;
    private final DataSource dataSource;
    private final boolean showQualityLabel;

    /**
     * Item chosen as the playback start; it stays -1 until the first bind or scroll settle.
     */
    private int pendingPosition = -1;
    private int playingPosition = -1;
    private boolean autoplayDisabled = false;
    /**
     * Set true once three or more items fit completely on screen, which lets playback spread to
     * the trailing items near the end of the list; only setAutoplayDisabled clears it.
     */
    private boolean canAutoplay = false;

    private RecyclerView recyclerView;

    private final FirstVisibleItemListener scrollListener = new FirstVisibleItemListener(this::onScrollSettled);

    public ShowcaseAdapter(Context context, DataSource dataSource, boolean showQualityLabel) {
        super();
        this.context = context;
        this.dataSource = dataSource;
        this.dataSource.setListener(this);
        this.showQualityLabel = showQualityLabel;
    }

    @Override
    public ContentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 is a video item and type 0 an image item, the same codes getItemViewType returns.
        switch (viewType) {
            case 0:
                return new ContentViewHolder(parent);
            case 1:
                return new VideoViewHolder(parent);
            default:
                throw new IllegalStateException("Unknown view type: " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindContent((ContentViewHolder) holder, position);
    }

    @Override
    public void bindContent(ContentViewHolder holder, int position) {
        super.bindContent(holder, position);

        // Without an attached list there is no height to size the image by, so binding stops after
        // the base class.
        if (recyclerView == null) {
            return;
        }

        float aspectRatio = androidx.core.content.res.ResourcesCompat.getFloat(context.getResources(), Dimens.itemAspectRatio);
        // Width is the list height times the aspect ratio resource; a height of 400 and a ratio of
        // 1.5 give 600.
        int listItemWidth = (int) (recyclerView.getHeight() * aspectRatio);

        ImageInfo imageInfo = dataSource.getImage(listItemWidth, recyclerView.getHeight(), position);

        holder.bind(imageInfo);
        if (showQualityLabel) {
            holder.setQualityLabel(getQualityLabel(imageInfo));
        }

        // The video is requested only after the high-quality image is on screen, so video
        // downloads start after the images.
        if (holder instanceof VideoViewHolder && imageInfo.quality == AdsUtils.QUALITY.HIGH) {
            File videoFile = dataSource.getVideoFile(position);
            ((VideoViewHolder) holder).setVideoFile(videoFile);
        }

        if (autoplayDisabled) {
            return;
        }

        // The first bound item becomes the playback start when none has been chosen. Later binds
        // restart playback only for the chosen item, for example after a progress update rebinds
        // it.
        if (pendingPosition == -1) {
            onScrollSettled(position);
        } else if (pendingPosition == position) {
            updatePlayback(position);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        onItemAttached((ContentViewHolder) holder);
    }

    @Override
    public int getItemViewType(int position) {
        // With autoplay off every item is type 0, so no video holder is ever created.
        if (!autoplayDisabled) {
            switch (dataSource.getContentType(position)) {
                case VIDEO:
                    return 1;
            }
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        return dataSource.getCampaignCount();
    }

    public void setAutoplayDisabled(boolean disabled) {
        // Playback is stopped while playingPosition is still set, because stopPlaybackAt reads it.
        // Since -1 never equals a playing position, whatever is playing gets stopped.
        stopPlaybackAt(-1);
        canAutoplay = false;
        autoplayDisabled = disabled;
        playingPosition = -1;
        pendingPosition = -1;
        scrollListener.setEnabled(!disabled);
    }

    /**
     * Restores the listener that release cleared, and rebinds the playing item so bindContent runs
     * its playback check again.
     */
    public void resume() {
        dataSource.setListener(this);
        dataSource.resume();
        if (playingPosition != -1) {
            notifyItemChanged(playingPosition);
        }
    }

    public void release() {
        dataSource.cancelAll();
        dataSource.setListener(null);
    }

    public void onItemAttached(ContentViewHolder holder) {
        // Calls the base attach directly, because onViewAttachedToWindow routes here instead of to
        // the base class.
        super.onViewAttachedToWindow(holder);

        // A reused video holder is stopped on attach; playback only starts again through playFrom.
        if (holder instanceof VideoViewHolder) {
            ((VideoViewHolder) holder).stop();
        }

        if (canAutoplay || recyclerView == null) {
            return;
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }

        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        int lastVisible = layoutManager.findLastCompletelyVisibleItemPosition();
        // With completely visible items 0 to 2 the difference is 2, which allows autoplay; with
        // items 0 to 1 it is 1, which does not.
        int visibleCount = lastVisible - firstVisible;
        canAutoplay = visibleCount > 1;
    }

    @Override
    public void onItemReady(int position) {
        // Rebinding makes bindContent ask DataSource again and pick up the new content.
        notifyItemChanged(position);
    }

    @Override
    public void onItemFailed(Campaign campaign, String reason) {
        if (campaign != null) {
            FailureReport ss = new FailureReport(campaign);
            ss.report(reason);
        }
        // DataSource has already removed the failed campaign, so positions may have changed and
        // the whole list is refreshed.
        notifyDataSetChanged();
    }

    @Override
    public void onProgress(int position, int rate) {
        notifyItemChanged(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // The scroll listener is removed from the list it was added to before the reference is
        // dropped.
        recyclerView.removeOnScrollListener(scrollListener);
        this.recyclerView = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Returns Unit because it serves as the Kotlin callback passed to FirstVisibleItemListener.
     */
    private Unit onScrollSettled(int position) {
        pendingPosition = position;
        updatePlayback(position);
        return Unit.INSTANCE;
    }

    private String getQualityLabel(ImageInfo imageInfo) {
        AdsUtils.QUALITY imageQuality = imageInfo.quality;
        String qualityLabel;

        if (imageQuality == null) {
            qualityLabel = "Default";
        } else if (imageQuality == AdsUtils.QUALITY.LOW) {
            qualityLabel = "lq cache";
        } else {
            qualityLabel = "hq cache";
        }

        return qualityLabel;
    }

    private void playFrom(int position) {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.ViewHolder targetHolder = recyclerView.findViewHolderForAdapterPosition(position);
        // A non-video or off-screen item clears playingPosition, so nothing is stopped for it
        // later.
        if (!(targetHolder instanceof VideoViewHolder)) {
            playingPosition = -1;
            return;
        }

        ((VideoViewHolder) targetHolder).play();
        playingPosition = position;
        if (!canAutoplay) {
            return;
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }

        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        int lastVisible = layoutManager.findLastCompletelyVisibleItemPosition();
        int visibleCount = lastVisible - firstVisible + 1;
        // With 10 items and items 6 to 8 completely visible, visibleCount is 3. Playing item 7
        // then gives 7 + 3 = 10, which reaches the count, so holders 7, 8 and 9 all play.
        if (playingPosition + visibleCount >= dataSource.getCampaignCount()) {
            // Play till the end
            for (int i = playingPosition; i < dataSource.getCampaignCount(); ++i) {
                targetHolder = recyclerView.findViewHolderForAdapterPosition(i);
                if (targetHolder instanceof VideoViewHolder) {
                    ((VideoViewHolder) targetHolder).play();
                }
            }
        }
    }

    private void stopPlaybackAt(int position) {
        // If nothing is playing, or the requested position is the one already playing, nothing
        // needs to stop.
        if (playingPosition == -1 || playingPosition == position) {
            return;
        }
        if (recyclerView == null) {
            return;
        }
        RecyclerView.ViewHolder targetHolder = recyclerView.findViewHolderForAdapterPosition(playingPosition);
        if (targetHolder instanceof VideoViewHolder) {
            ((VideoViewHolder) targetHolder).stop();
        }

        if (!canAutoplay) {
            return;
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }

        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        int lastVisible = layoutManager.findLastCompletelyVisibleItemPosition();
        int visibleCount = lastVisible - firstVisible + 1;
        // Uses the same test as playFrom, so trailing items that started together are stopped
        // together.
        if (playingPosition + visibleCount >= dataSource.getCampaignCount()) {
            // Stop till the end
            for (int i = playingPosition; i < dataSource.getCampaignCount(); ++i) {
                targetHolder = recyclerView.findViewHolderForAdapterPosition(i);
                if (targetHolder instanceof VideoViewHolder) {
                    ((VideoViewHolder) targetHolder).stop();
                }
            }
        }
    }

    /**
     * Stopping first means the old and the new item never play at the same time.
     */
    private void updatePlayback(int position) {
        stopPlaybackAt(position);
        playFrom(position);
    }
}
