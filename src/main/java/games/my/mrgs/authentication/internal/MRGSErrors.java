package games.my.mrgs.authentication.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthenticationError;

/**
 * The errors that the authentication modules report, in their domain with their codes.
 */
public class MRGSErrors {
    public static final String DOMAIN = "games.my.mrgs.authentication";

    MRGSErrors() {
    }

    public static MRGSError error(String message) {
        return of(MRGSAuthenticationError.UNKNOWN, message);
    }

    public static MRGSError create(String message) {
        return error(message);
    }

    public static MRGSError createError(String message) {
        return error(message);
    }

    public static MRGSError fromMessage(String message) {
        return error(message);
    }

    public static MRGSError withMessage(String message) {
        return error(message);
    }

    public static MRGSError cancelled() {
        return of(MRGSAuthenticationError.USER_CANCELED, "User canceled.");
    }

    public static MRGSError createCancelledError() {
        return cancelled();
    }

    public static MRGSError noActivity() {
        return of(MRGSAuthenticationError.NO_ACTIVITY, "No activity is in front.");
    }

    public static MRGSError notLoggedIn() {
        return of(MRGSAuthenticationError.NOT_LOGGED_IN, "User is not logged in.");
    }

    public static MRGSError notAuthorized() {
        return notLoggedIn();
    }

    public static MRGSError apiError(String message) {
        return of(MRGSAuthenticationError.API_ERROR, message);
    }

    private static MRGSError of(MRGSAuthenticationError error, String message) {
        return new MRGSError(DOMAIN, error.code, message);
    }
}
