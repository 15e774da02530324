package coppa.errors;

import games.my.mrgs.MRGSError;

public final class CoppaErrors {
    private CoppaErrors() {
    }

    public static MRGSError activityIsNull() {
        return new MRGSError(1, "Activity cannot be null");
    }

    public static MRGSError credentialsMissing() {
        return new MRGSError(2, "appId and secret cannot be null or empty, call setUp first");
    }
}
