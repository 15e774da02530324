package games.my.mrgs.notifications;

import androidx.annotation.NonNull;

/**
 * A group of notification channels, by id and shown name.
 */
public final class MRGSNotificationChannelGroup {
    private final String id;
    private final String name;

    public MRGSNotificationChannelGroup(@NonNull String id, @NonNull String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "MRGSNotificationChannelGroup{id: " + id + ", name: " + name + "}";
    }
}
