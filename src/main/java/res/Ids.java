package res;

/**
 * The view ids of the MyGames login dialog's layout.
 */
public final class Ids {
    public static final int webView = mygames.R.id.webview;
    public static final int progress = mygames.R.id.progress;

    private Ids() {
    }
}
