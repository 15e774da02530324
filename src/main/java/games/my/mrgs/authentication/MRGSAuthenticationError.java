package games.my.mrgs.authentication;

/**
 * Error codes of the authentication modules.
 */
public enum MRGSAuthenticationError {
    UNKNOWN(0),
    USER_CANCELED(1),
    NOT_LOGGED_IN(2),
    NO_ACTIVITY(3),
    API_ERROR(4);

    public final int code;

    MRGSAuthenticationError(int code) {
        this.code = code;
    }
}
