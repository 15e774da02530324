package results;

import games.my.mrgs.MRGSError;

/**
 * How the COPPA dialog ends without a result.
 */
public final class ResultReasons {
    private ResultReasons() {
    }

    public static MRGSError cancel() {
        return new MRGSError(3, "Canceled");
    }

    public static MRGSError error() {
        return new MRGSError(4, "Couldn't show the COPPA page");
    }
}
