package app.brarotor;

/**
 * A loaded module that adds its facts to the integration request and reads the server's verdict.
 */
public interface IntegrationCallback {
    void onIntegrationResult(ServerCheckResults results);

    void onInterceptRequest(CheckIntegrationRequest request);
}
