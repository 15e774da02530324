package resources;

import com.britebex.tacticool.androidtacticoolhelper.R;

/**
 * The showcase's styles.
 */
public final class Styles {
    public static int dialogTheme = R.style.MRGSShowcaseDialog;
    public static int scrollBarDefault = R.style.MRGSShowcaseScrollBar;

    private Styles() {
    }
}
