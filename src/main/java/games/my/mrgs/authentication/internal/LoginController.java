package games.my.mrgs.authentication.internal;

import android.os.Bundle;

/**
 * Drives one web login shown by a LoginView: gives the login page's URL, consumes the redirect
 * that ends the login, and reports a cancellation.
 */
public interface LoginController {
    /**
     * True when the URL ended the login (its result is then reported and the view closed).
     */
    boolean tryHandleLogin(String url);

    /**
     * Writes what a recreated controller needs to go on with the same login.
     */
    void saveState(Bundle bundle);

    String getBrowserPackage();

    /**
     * The user left the login: reported as cancelled.
     */
    void dismiss();

    String getUrl();
}
