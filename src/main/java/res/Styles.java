package res;

/**
 * The theme of the MyGames login dialog.
 */
public final class Styles {
    public static final int dialogTheme = mygames.R.style.MRGSMyGamesLoginDialog;

    private Styles() {
    }
}
