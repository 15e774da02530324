package resources;

import com.britebex.tacticool.androidtacticoolhelper.R;

/**
 * The ids of the showcase's views.
 */
public final class Ids {
    public static int fragmentContainer = R.id.mrgs_showcase_fragment_container;
    public static int layoutToggle = R.id.mrgs_showcase_layout_toggle;
    public static int header = R.id.mrgs_showcase_header;
    public static int headerImage = R.id.mrgs_showcase_header_image;
    public static int headerTitle = R.id.mrgs_showcase_header_title;
    public static int headerBackground = R.id.mrgs_showcase_header_background;
    public static int recyclerView = R.id.mrgs_showcase_recycler_view;
    public static int scrollBar = R.id.mrgs_showcase_scroll_bar;
    public static int closeButton = R.id.mrgs_showcase_close_button;
    public static int itemImage = R.id.mrgs_showcase_item_image;
    public static int itemQuality = R.id.mrgs_showcase_item_quality;
    public static int itemVideo = R.id.mrgs_showcase_item_video;

    private Ids() {
    }
}
