/*
 * Creates MRGSError values tagged with the support domain; the factory returns a plain MRGSError,
 * and the private constructor is never called here.
 */
package games.my.mrgs.support.internal.common;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

public class MRGSSupportError extends MRGSError {

    private static final String DOMAIN = "games.my.mrgs.support";

    @SuppressWarnings("SameParameterValue")
    @NonNull
    public static MRGSError newError(int code, String message) {
        return new MRGSError(DOMAIN, code, message);
    }

    private MRGSSupportError(String domain, int code, String message) {
        super(domain, code, message);
    }
}
