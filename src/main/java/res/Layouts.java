package res;

/**
 * The layout of the MyGames login dialog: its web view and a progress view above it.
 */
public final class Layouts {
    public static final int loginDialog = mygames.R.layout.mrgs_mygames_login_dialog;

    private Layouts() {
    }
}
