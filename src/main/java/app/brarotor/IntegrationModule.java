package app.brarotor;

/**
 * One module's part of the integration report. Subclasses have a private no-argument constructor;
 * IntegrationChecker.getModule creates and keeps the single instance of each.
 */
public abstract class IntegrationModule {
    private volatile boolean initialized;

    public abstract String getIntegrationResult();

    /**
     * Advice for the developer, or "" when there is none.
     */
    public String getRecommendations() {
        return "";
    }

    /**
     * False when the module lacks the settings it needs.
     */
    public boolean hasSettings() {
        return true;
    }

    public String getSettingsInfo() {
        return "";
    }

    public void initialized() {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
