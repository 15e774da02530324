package app.brarotor;

import games.my.mrgs.MRGSIntegrationCheckResult;

public final class IntegrationCheckResult implements MRGSIntegrationCheckResult {
    private final Status status;
    private final String message;

    private IntegrationCheckResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public static MRGSIntegrationCheckResult create(Status status, String message) {
        return new IntegrationCheckResult(status, message);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "MRGSIntegrationCheckResult{" + status + "}\n" + message;
    }
}
