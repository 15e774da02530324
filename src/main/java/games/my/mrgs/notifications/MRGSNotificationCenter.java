/*
 * Public entry point for notifications: getInstance lazily creates and returns one shared center,
 * a PushNotificationsManager, and callers use it to add, look up or remove pending local pushes,
 * set the delegates that handle local, remote and grouped pushes, toggle notification types, and
 * manage Android notification channels and channel groups. Channel and permission queries take a
 * Context from the caller. Every instance method is abstract, so the behaviour lives in the
 * implementation and this class fixes the API and the singleton.
 */
package games.my.mrgs.notifications;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSList;
import games.my.mrgs.notifications.internal.MRGSNotificationSettings;
import games.my.mrgs.notifications.internal.PushNotificationsManager;

import java.util.List;

public abstract class MRGSNotificationCenter {

    /**
     * Public ids and display names of the default channel and channel group.
     */
    public static final String DEFAULT_CHANNEL_ID = "MRGS_DEFAULT_CHANNEL";
    public static final String DEFAULT_GROUP_ID = "MRGS_DEFAULT_CHANNEL_GROUP";
    public static final String DEFAULT_CHANNEL_NAME = "Default";
    public static final String DEFAULT_GROUP_NAME = "Default";

    /**
     * Type codes for the int parameter of enableNotifications, disableNotifications and
     * isNotificationsEnabled.
     */
    public static final int NOTIFICATIONS_TYPE_ALL = 1;
    public static final int NOTIFICATIONS_TYPE_LOCAL = 1 << 1;
    public static final int NOTIFICATIONS_TYPE_REMOTE = 3;

    /**
     * Volatile so that a thread seeing a non-null value also sees the fully constructed manager,
     * which the unlocked first check in getInstance relies on.
     */
    private static volatile MRGSNotificationCenter instance;

    @NonNull
    public static MRGSNotificationCenter getInstance() {
        // The first check skips locking once the instance exists; the second, under the class
        // lock, makes sure two threads racing on the first call create only one manager.
        if (instance == null) {
            synchronized (MRGSNotificationCenter.class) {
                if (instance == null) {
                    // lazy-init, from the first call of `getInstance`
                    instance = new PushNotificationsManager();
                }
            }
        }

        // Every call after the first returns this same object.
        return instance;
    }

    public abstract void setLocalDelegate(MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate);

    public abstract String getPushIcon();

    public abstract String getPushLargeIcon();

    public abstract void requestNotificationsPermissions();

    public abstract void enableNotifications(int type);

    public abstract void disableNotifications(int type);

    public abstract boolean isNotificationsEnabled(int type);



    /**
     * Returns an object that allows you to change notification settings.
     */
    public abstract MRGSNotificationSettings getNotificationSettings();

    /**
     * Allows you to send a local notification.
     */
    public abstract void addLocalPush(@NonNull MRGSPushNotification notification);

    /**
     * Getting a pending notification with the specified id.
     */
    public abstract MRGSPushNotification getLocalPush(int pushId);

    /**
     * Getting all pending notifications.
     *
     * @return All pending push notifications.
     */
    @NonNull
    public abstract MRGSList getAllLocalPushes();

    /**
     * Delete a pending notification by its id.
     */
    public abstract void removeLocalPush(int id);

    public abstract void setRemoteDelegate(MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate);

    public abstract void setLocalGroupDelegate(MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate delegate);

    /**
     * Declared NonNull, so callers may use the returned delegate without a null check.
     */
    @NonNull
    public abstract MRGSPushNotificationHandler.MRGSPushNotificationDelegate getRemoteDelegate();

    @NonNull
    public abstract MRGSPushNotificationHandler.MRGSPushNotificationDelegate getLocalDelegate();

    @NonNull
    public abstract MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate getLocalGroupDelegate();

    /**
     * Takes the caller's Context, unlike isNotificationsEnabled, which takes a type code.
     */
    public abstract boolean areNotificationsEnabled(@NonNull Context context);

    public abstract void setOnShouldShowListener(final MRGSPushNotificationHandler.NotificationFilter onShouldShowListener);

    public abstract MRGSPushNotificationHandler.NotificationFilter getOnShouldShowListener();

    /**
     * Declared NonNull, so callers need no null check on the returned list.
     */
    @NonNull
    public abstract List<MRGSNotificationChannel> getNotificationChannels(@NonNull Context context);

    @NonNull
    public abstract List<MRGSNotificationChannelGroup> getNotificationChannelGroups(@NonNull Context context);

    /**
     * Lookup by string id; the create and delete methods below use the same ids, so a caller can
     * check before creating or deleting.
     */
    public abstract boolean isNotificationChannelExists(@NonNull Context context, @NonNull String channelId);

    public abstract boolean isNotificationGroupExists(@NonNull Context context, @NonNull String channelGroupId);

    public abstract void createNotificationChannelGroup(@NonNull Context context, @NonNull MRGSNotificationChannelGroup notificationChannelGroup);

    public abstract void createNotificationChannel(@NonNull Context context, @NonNull MRGSNotificationChannel notificationChannel);

    public abstract void deleteNotificationChannelGroup(@NonNull Context context, @NonNull String channelGroupId);

    public abstract void deleteNotificationChannel(@NonNull Context context, @NonNull String channelId);

    /**
     * Declared NonNull, unlike the parameter of its setter, which has no annotation.
     */
    @NonNull
    public abstract MRGSNotificationPermissionListener getNotificationPermissionListener();

    public abstract void setNotificationPermissionListener(MRGSNotificationPermissionListener listener);
}
