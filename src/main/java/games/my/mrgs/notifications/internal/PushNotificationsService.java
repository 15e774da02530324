package games.my.mrgs.notifications.internal;

import androidx.annotation.NonNull;

import app.brarotor.IntegrationModule;

import java.util.Map;

/**
 * Integration report of the notifications module: whether it started, and what the server's
 * integration check answered.
 */
public final class PushNotificationsService extends IntegrationModule implements PushModule {
    private volatile Map serverResult;

    private PushNotificationsService() {
    }

    @NonNull
    @Override
    public String getIntegrationResult() {
        return "MRGSNotifications{\n\tisInitialized: " + isInitialized() + "\n\tserver: " + serverResult + "\n}";
    }

    @NonNull
    @Override
    public String getRecommendations() {
        return isInitialized() ? "" : "MRGSNotifications: module is not initialized, check the push icon in the params.\n";
    }

    void handleIntegrationResult(Map result) {
        serverResult = result;
    }

    @Override
    public void ensureReady() {
        if (!isInitialized()) {
            throw new IllegalStateException("MRGSNotifications module is not initialized");
        }
    }
}
