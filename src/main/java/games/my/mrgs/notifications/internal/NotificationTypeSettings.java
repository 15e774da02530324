package games.my.mrgs.notifications.internal;

import games.my.mrgs.MRGSUtils;
import games.my.mrgs.notifications.MRGSNotificationCenter;

/**
 * The notification types the game has switched on or off, and the icon names given in the params,
 * kept in the SDK's preferences so that they hold on later starts. Every type is on until it is
 * disabled; TYPE_ALL switches local and remote together.
 */
final class NotificationTypeSettings {
    private static final String PREFIX = "games.my.mrgs.notifications.";

    private boolean shouldAskPermission;

    void setShouldAskPermission(boolean shouldAskPermission) {
        this.shouldAskPermission = shouldAskPermission;
    }

    void enable(int type) {
        set(type, true);
    }

    void disable(int type) {
        set(type, false);
    }

    boolean isEnabled(int type) {
        if (type == MRGSNotificationCenter.NOTIFICATIONS_TYPE_ALL) {
            return isEnabled(MRGSNotificationCenter.NOTIFICATIONS_TYPE_LOCAL)
                    && isEnabled(MRGSNotificationCenter.NOTIFICATIONS_TYPE_REMOTE);
        }
        return MRGSUtils.getBoolean(PREFIX + "enabled_type_" + type, true);
    }

    private void set(int type, boolean enabled) {
        if (type == MRGSNotificationCenter.NOTIFICATIONS_TYPE_ALL) {
            set(MRGSNotificationCenter.NOTIFICATIONS_TYPE_LOCAL, enabled);
            set(MRGSNotificationCenter.NOTIFICATIONS_TYPE_REMOTE, enabled);
        } else {
            MRGSUtils.putBoolean(PREFIX + "enabled_type_" + type, enabled);
        }
    }

    String getSmallIcon() {
        return MRGSUtils.getString(PREFIX + "small_icon", null);
    }

    void setSmallIcon(String icon) {
        MRGSUtils.putString(PREFIX + "small_icon", icon);
    }

    String getLargeIcon() {
        return MRGSUtils.getString(PREFIX + "large_icon", null);
    }

    void setLargeIcon(String icon) {
        MRGSUtils.putString(PREFIX + "large_icon", icon);
    }
}
