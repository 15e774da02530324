package resources;

import com.britebex.tacticool.androidtacticoolhelper.R;

/**
 * The showcase's theme attributes.
 */
public final class Attrs {
    public static int scrollBarStyle = R.attr.mrgsScrollBarStyle;

    private Attrs() {
    }
}
