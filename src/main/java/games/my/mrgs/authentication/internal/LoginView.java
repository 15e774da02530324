package games.my.mrgs.authentication.internal;

/**
 * A login screen, which the login controller closes when the login is done.
 */
public interface LoginView {
    void dismiss();
}
