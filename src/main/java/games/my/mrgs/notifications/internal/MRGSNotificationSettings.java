package games.my.mrgs.notifications.internal;

/**
 * Whether the app may post notifications, and whether the permission can still be asked for.
 */
public interface MRGSNotificationSettings {
    enum AuthorizationStatus {
        NOT_DETERMINED,
        AUTHORIZED,
        DENIED
    }

    boolean canRequestPermission();

    AuthorizationStatus getAuthorizationStatus();
}
