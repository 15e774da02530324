package games.my.mrgs;

/**
 * The outcome of MRGService.checkIntegration: a status and a report per module.
 */
public interface MRGSIntegrationCheckResult {
    Status getStatus();

    String getMessage();

    enum Status {
        SUCCESS,
        WARNING,
        FAILED
    }
}
