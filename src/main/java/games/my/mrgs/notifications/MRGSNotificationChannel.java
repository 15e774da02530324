package games.my.mrgs.notifications;

import androidx.annotation.NonNull;

/**
 * A notification channel as the game describes it; NotificationCenterImpl creates the system
 * channel from it. The importance defaults to the system's default.
 */
public final class MRGSNotificationChannel {
    private final String id;
    private final String name;
    private final int importance;
    private String description;
    private String group;
    private boolean showLights;
    private boolean vibrate;
    private String sound;

    public MRGSNotificationChannel(@NonNull String id, @NonNull String name) {
        this(id, name, 3);
    }

    /**
     * importance takes the values of NotificationManager.IMPORTANCE_*.
     */
    public MRGSNotificationChannel(@NonNull String id, @NonNull String name, int importance) {
        this.id = id;
        this.name = name;
        this.importance = importance;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getImportance() {
        return importance;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public boolean shouldShowLights() {
        return showLights;
    }

    public void enableLights(boolean showLights) {
        this.showLights = showLights;
    }

    public boolean shouldVibrate() {
        return vibrate;
    }

    public void enableVibration(boolean vibrate) {
        this.vibrate = vibrate;
    }

    /**
     * The name of a raw resource, or the sound's URI when read back from the system.
     */
    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    @Override
    public String toString() {
        return "MRGSNotificationChannel{id: " + id + ", name: " + name + ", importance: " + importance
                + ", description: " + description + ", group: " + group + ", lights: " + showLights
                + ", vibration: " + vibrate + ", sound: " + sound + "}";
    }
}
