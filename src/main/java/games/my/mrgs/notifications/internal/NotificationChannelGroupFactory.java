/*
 * Static factory that passes an id and a display name straight to the NotificationChannelGroup
 * constructor.
 */
package games.my.mrgs.notifications.internal;

import android.app.NotificationChannelGroup;

public abstract class NotificationChannelGroupFactory {

    public static NotificationChannelGroup createChannelGroup(String id, CharSequence name) {
        return new NotificationChannelGroup(id, name);
    }
}
