package resources;

import com.britebex.tacticool.androidtacticoolhelper.R;

/**
 * The showcase's texts.
 */
public final class Strings {
    public static int emptyTitle = R.string.mrgs_showcase_empty_title;
    public static int emptyMessage = R.string.mrgs_showcase_empty_message;
    public static int errorTitle = R.string.mrgs_showcase_error_title;
    public static int errorMessage = R.string.mrgs_showcase_error_message;
    public static int retry = R.string.mrgs_showcase_retry;
    public static int close = R.string.mrgs_showcase_close;

    private Strings() {
    }
}
