package resources;

import com.britebex.tacticool.androidtacticoolhelper.R;

/**
 * The showcase's dimensions; the aspect ratios are floats.
 */
public final class Dimens {
    public static int itemSpacing = R.dimen.mrgs_showcase_item_spacing;
    public static int listPadding = R.dimen.mrgs_showcase_list_padding;
    public static int sidePadding = R.dimen.mrgs_showcase_side_padding;
    public static int aspectRatio = R.dimen.mrgs_showcase_aspect_ratio;
    public static int itemAspectRatio = R.dimen.mrgs_showcase_item_aspect_ratio;

    private Dimens() {
    }
}
