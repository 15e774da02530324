package games.my.mrgs.authentication.internal;

/**
 * The name under which some callers reach MRGSErrors.
 */
public final class AuthErrors extends MRGSErrors {
    private AuthErrors() {
    }
}
