package games.my.mrgs.notifications.internal;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSNotificationChannel;
import games.my.mrgs.notifications.MRGSNotificationChannelGroup;
import games.my.mrgs.notifications.MRGSNotificationPermissionListener;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The notification center the game gets from MRGSNotificationCenter.getInstance(). The module's
 * initialize creates the NotificationCenterImpl that does the work; until then the center holds no
 * pushes, reports every type disabled and ignores what it is told.
 */
public final class PushNotificationsManager extends MRGSNotificationCenter {
    private volatile NotificationCenterImpl center;

    /**
     * Creates the working center; false when it can't be created (no push icon).
     */
    public static boolean initialize(Context context, MRGServiceParams params, Class<?> moduleClass, PushProvider pushProvider) {
        AgreementStorage.INSTANCE.setRequested(true);
        PushNotificationsManager manager = (PushNotificationsManager) MRGSNotificationCenter.getInstance();
        try {
            manager.center = new NotificationCenterImpl(
                    context,
                    params,
                    new MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter("Local"),
                    new DelegatingNotificationFilter(),
                    new MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper("Local"),
                    moduleClass,
                    pushProvider,
                    new MRGSPushNotificationHandler.NotificationPermissionWrapper());
        } catch (Throwable e) {
            MRGSLog.error("MRGSNotifications couldn't start, cause: ", e);
            return false;
        }
        AgreementStorage.INSTANCE.setAccepted(true);
        return true;
    }

    public static boolean isEnabled() {
        return ((PushNotificationsManager) MRGSNotificationCenter.getInstance()).center != null;
    }

    /**
     * On each start of the app: the permission request that waits for the start, the push token
     * (the provider's, else one kept while the app was not active), then the delivery and click
     * reports and the display errors kept while no user was logged in.
     */
    public static void handleAppStart() {
        NotificationCenterImpl center = ((PushNotificationsManager) MRGSNotificationCenter.getInstance()).center;
        if (center == null) {
            return;
        }
        center.startDeferredPermissionRequest();
        PushTokenSender.fetchTokenInBackground(PushNotificationsService.class);
        Context context = MRGService.getAppContext();
        // Each stored value is cleared first: sending it stores it again while no user is known.
        if (NotificationPrefs.hasPendingNotificationId(context)) {
            long id = NotificationPrefs.getPendingNotificationId(context);
            NotificationPrefs.clearPendingNotificationId(context);
            NotificationPrefs.sendNotificationDelivered(context, id);
        }
        if (NotificationPrefs.hasClickNotificationId(context)) {
            long id = NotificationPrefs.getClickNotificationId(context);
            NotificationPrefs.clearClickNotificationId(context);
            NotificationPrefs.sendClickNotification(id);
        }
        if (NotificationPrefs.hasLocalError(context)) {
            JSONObject error = NotificationPrefs.getLocalErrorJson(context);
            NotificationPrefs.clearLocalError(context);
            NotificationPrefs.sendLocalNotificationError(context, error);
        }
        if (NotificationPrefs.hasRemoteError(context)) {
            JSONObject error = NotificationPrefs.getRemoteErrorJson(context);
            NotificationPrefs.clearRemoteError(context);
            NotificationPrefs.sendRemoteNotificationError(context, error);
        }
    }

    private NotificationCenterImpl center(String call) {
        NotificationCenterImpl c = center;
        if (c == null) {
            MRGSLog.d("MRGSNotificationCenter#" + call + ": the notifications module isn't initialized");
        }
        return c;
    }

    @Override
    public void setLocalDelegate(MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate) {
        NotificationCenterImpl c = center("setLocalDelegate");
        if (c != null) {
            c.setLocalDelegate(delegate);
        }
    }

    @Override
    public String getPushIcon() {
        NotificationCenterImpl c = center;
        return c != null ? c.getPushIcon() : null;
    }

    @Override
    public String getPushLargeIcon() {
        NotificationCenterImpl c = center;
        return c != null ? c.getPushLargeIcon() : null;
    }

    @Override
    public void requestNotificationsPermissions() {
        NotificationCenterImpl c = center("requestNotificationsPermissions");
        if (c != null) {
            c.requestNotificationsPermissions();
        }
    }

    @Override
    public void enableNotifications(int type) {
        NotificationCenterImpl c = center("enableNotifications");
        if (c != null) {
            c.enableNotifications(type);
        }
    }

    @Override
    public void disableNotifications(int type) {
        NotificationCenterImpl c = center("disableNotifications");
        if (c != null) {
            c.disableNotifications(type);
        }
    }

    @Override
    public boolean isNotificationsEnabled(int type) {
        NotificationCenterImpl c = center;
        return c != null && c.isNotificationsEnabled(type);
    }

    @Override
    public MRGSNotificationSettings getNotificationSettings() {
        NotificationCenterImpl c = center("getNotificationSettings");
        return c != null ? c.getNotificationSettings() : null;
    }

    @Override
    public void addLocalPush(@NonNull MRGSPushNotification notification) {
        NotificationCenterImpl c = center("addLocalPush");
        if (c != null) {
            c.addLocalPush(notification);
        }
    }

    @Override
    public MRGSPushNotification getLocalPush(int pushId) {
        NotificationCenterImpl c = center;
        return c != null ? c.getLocalPush(pushId) : null;
    }

    @NonNull
    @Override
    public MRGSList getAllLocalPushes() {
        NotificationCenterImpl c = center;
        return c != null ? c.getAllLocalPushes() : new MRGSList();
    }

    @Override
    public void removeLocalPush(int id) {
        NotificationCenterImpl c = center("removeLocalPush");
        if (c != null) {
            c.removeLocalPush(id);
        }
    }

    @Override
    public void setRemoteDelegate(MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate) {
        NotificationCenterImpl c = center("setRemoteDelegate");
        if (c != null) {
            c.setRemoteDelegate(delegate);
        }
    }

    @Override
    public void setLocalGroupDelegate(MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate delegate) {
        NotificationCenterImpl c = center("setLocalGroupDelegate");
        if (c != null) {
            c.setLocalGroupDelegate(delegate);
        }
    }

    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationDelegate getRemoteDelegate() {
        return MRGSPushNotificationHandler.getDelegate();
    }

    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationDelegate getLocalDelegate() {
        NotificationCenterImpl c = center;
        return c != null ? c.getLocalDelegate() : null;
    }

    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate getLocalGroupDelegate() {
        NotificationCenterImpl c = center;
        return c != null ? c.getLocalGroupDelegate() : null;
    }

    @Override
    public boolean areNotificationsEnabled(@NonNull Context context) {
        NotificationCenterImpl c = center;
        return c != null && c.areNotificationsEnabled(context);
    }

    @Override
    public void setOnShouldShowListener(MRGSPushNotificationHandler.NotificationFilter onShouldShowListener) {
        NotificationCenterImpl c = center("setOnShouldShowListener");
        if (c != null) {
            c.setOnShouldShowListener(onShouldShowListener);
        }
    }

    @Override
    public MRGSPushNotificationHandler.NotificationFilter getOnShouldShowListener() {
        NotificationCenterImpl c = center;
        return c != null ? c.getOnShouldShowListener() : null;
    }

    @NonNull
    @Override
    public List<MRGSNotificationChannel> getNotificationChannels(@NonNull Context context) {
        NotificationCenterImpl c = center;
        return c != null ? c.getNotificationChannels(context) : new ArrayList<>();
    }

    @NonNull
    @Override
    public List<MRGSNotificationChannelGroup> getNotificationChannelGroups(@NonNull Context context) {
        NotificationCenterImpl c = center;
        return c != null ? c.getNotificationChannelGroups(context) : new ArrayList<>();
    }

    @Override
    public boolean isNotificationChannelExists(@NonNull Context context, @NonNull String channelId) {
        NotificationCenterImpl c = center;
        return c != null && c.isNotificationChannelExists(context, channelId);
    }

    @Override
    public boolean isNotificationGroupExists(@NonNull Context context, @NonNull String channelGroupId) {
        NotificationCenterImpl c = center;
        return c != null && c.isNotificationGroupExists(context, channelGroupId);
    }

    @Override
    public void createNotificationChannelGroup(@NonNull Context context, @NonNull MRGSNotificationChannelGroup notificationChannelGroup) {
        NotificationCenterImpl c = center("createNotificationChannelGroup");
        if (c != null) {
            c.createNotificationChannelGroup(context, notificationChannelGroup);
        }
    }

    @Override
    public void createNotificationChannel(@NonNull Context context, @NonNull MRGSNotificationChannel notificationChannel) {
        NotificationCenterImpl c = center("createNotificationChannel");
        if (c != null) {
            c.createNotificationChannel(context, notificationChannel);
        }
    }

    @Override
    public void deleteNotificationChannelGroup(@NonNull Context context, @NonNull String channelGroupId) {
        NotificationCenterImpl c = center("deleteNotificationChannelGroup");
        if (c != null) {
            c.deleteNotificationChannelGroup(context, channelGroupId);
        }
    }

    @Override
    public void deleteNotificationChannel(@NonNull Context context, @NonNull String channelId) {
        NotificationCenterImpl c = center("deleteNotificationChannel");
        if (c != null) {
            c.deleteNotificationChannel(context, channelId);
        }
    }

    @Override
    public MRGSNotificationPermissionListener getNotificationPermissionListener() {
        NotificationCenterImpl c = center;
        return c != null ? c.getNotificationPermissionListener() : null;
    }

    @Override
    public void setNotificationPermissionListener(MRGSNotificationPermissionListener listener) {
        NotificationCenterImpl c = center("setNotificationPermissionListener");
        if (c != null) {
            c.setNotificationPermissionListener(listener);
        }
    }
}
