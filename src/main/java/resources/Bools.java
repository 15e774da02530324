package resources;

import com.britebex.tacticool.androidtacticoolhelper.R;

/**
 * The showcase's boolean resources.
 */
public final class Bools {
    public static int showScrollBar = R.bool.mrgs_showcase_show_scroll_bar;

    private Bools() {
    }
}
