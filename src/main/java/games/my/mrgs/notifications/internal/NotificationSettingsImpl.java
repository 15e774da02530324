/*
 * Immutable holder for an authorization status and a flag saying whether permission can still be
 * requested, both fixed at construction and returned exactly as given.
 */
package games.my.mrgs.notifications.internal;

public class NotificationSettingsImpl implements MRGSNotificationSettings {

    private final AuthorizationStatus authorizationStatus;
    private final boolean canRequest;

    public NotificationSettingsImpl(AuthorizationStatus status, boolean canRequest) {
        this.authorizationStatus = status;
        this.canRequest = canRequest;
    }

    @Override
    public boolean canRequestPermission() {
        return canRequest;
    }

    @Override
    public AuthorizationStatus getAuthorizationStatus() {
        return authorizationStatus;
    }

    @Override
    public String toString() {
        return "MRGSNotificationSettings authorization status: " + authorizationStatus + ", can request permission: " + canRequest;
    }
}
