package games.my.mrgs.internal.api.exceptions;

import java.io.IOException;

/**
 * An answer of the MRGS API with an HTTP error code.
 */
public class MRGSHttpException extends IOException {
    private final int code;

    public MRGSHttpException(int code, String message) {
        super("HTTP " + code + ": " + message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
