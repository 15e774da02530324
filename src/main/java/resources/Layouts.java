package resources;

import com.britebex.tacticool.androidtacticoolhelper.R;

/**
 * The showcase's layouts.
 */
public final class Layouts {
    public static int activityShowcase = R.layout.mrgs_showcase_activity;
    public static int showcaseFragment = R.layout.mrgs_showcase_fragment;
    public static int showcaseItem = R.layout.mrgs_showcase_item;
    public static int showcaseVideoItem = R.layout.mrgs_showcase_video_item;

    private Layouts() {
    }
}
