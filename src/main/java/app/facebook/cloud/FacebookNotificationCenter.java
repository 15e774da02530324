/*
 * Provides the notification-center API on Facebook cloud gaming, where the only working feature is
 * scheduling a local notification through the app-to-user sender. The constructor first resolves
 * the small and large icon names from manifest meta-data, falling back to the service params. It
 * then sets up the platform push provider, starts a background token fetch and marks the push
 * service module as initialized. addLocalPush turns a notification into a title, message, delay,
 * JSON payload and bitmap, and onCompleted logs the Graph result. The channel, delegate,
 * permission and removal members are stubs that log "not supported" and return null, empty, true
 * or false.
 */
package app.facebook.cloud;

import app.brarotor.IntegrationChecker;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.AppToUserNotificationSender;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUtils;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSNotificationChannel;
import games.my.mrgs.notifications.MRGSNotificationChannelGroup;
import games.my.mrgs.notifications.MRGSNotificationPermissionListener;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.notifications.internal.PushProviderDelegate;
import games.my.mrgs.notifications.internal.PushTokenSender;
import games.my.mrgs.notifications.internal.MRGSNotificationSettings;
import games.my.mrgs.notifications.internal.PushNotificationsService;

import java.util.Collections;
import java.util.List;

import storage.StringUtils;

public final class FacebookNotificationCenter extends MRGSNotificationCenter implements GraphRequest.Callback {
    private String pushIconName;
    private String pushLargeIconName;

    /**
     * The icons are resolved first so getPushIcon and getPushLargeIcon have values before the
     * provider and token fetch run. The provider must be initialized for the platform before
     * getInstance is used.
     */
    public FacebookNotificationCenter(MRGServiceParams params) {
        initIconNames(params);

        PushProviderDelegate.init(params.getPlatform());
        PushProviderDelegate.getInstance().initialize2(MRGService.getAppContext());
        PushTokenSender.fetchTokenInBackground(PushNotificationsService.class);

        PushNotificationsService notificationsService = IntegrationChecker.getModule(PushNotificationsService.class);
        notificationsService.initialized();
    }

    /**
     * Returns null when the name resolves to neither a drawable nor a mipmap. Callers treat null
     * as "try the next candidate".
     */
    private Bitmap loadBitmapResource(final Context context, final  String resourceName) {
        int id = resolveIconResourceId(context, resourceName);
        if (id != 0) {
            return BitmapFactory.decodeResource(context.getResources(), id);
        }

        return null;
    }

    /**
     * getIdentifier returns 0 when no resource matches. Drawables take priority over mipmaps with
     * the same name, and 0 from both lookups means not found.
     */
    private int resolveIconResourceId(final Context context, final String resourceName) {
        String packageName = context.getPackageName();

        int id = context.getResources().getIdentifier(resourceName, "drawable", packageName);
        if (id == 0) {
            id = context.getResources().getIdentifier(resourceName, "mipmap", packageName);
        }

        return id;
    }

    /**
     * Tries up to four icon names in order and stops at the first that decodes: the notification's
     * large icon, its small icon, the default large icon, then the default small icon. For
     * example, if the notification sets only an icon name that is not a resource, the default
     * large icon is used.
     */
    private Bitmap createNotificationBitmap(final Context context, final MRGSPushNotification pushNotification) {
        Bitmap bitmap = null;

        // large icon
        if (StringUtils.isNotEmpty(pushNotification.getLargeIcon())) {
            bitmap = loadBitmapResource(context, pushNotification.getLargeIcon());
        }

        // notification small icon
        if (bitmap == null && StringUtils.isNotEmpty(pushNotification.getIcon())) {
            bitmap = loadBitmapResource(context, pushNotification.getIcon());
        }

        // default "large" icon
        if (bitmap == null && StringUtils.isNotEmpty(pushLargeIconName)) {
            bitmap = loadBitmapResource(context, pushLargeIconName);
        }

        // default "small" (standard) icon
        if (bitmap == null && StringUtils.isNotEmpty(pushIconName)) {
            bitmap = loadBitmapResource(context, pushIconName);
        }

        return bitmap;
    }

    /**
     * Manifest meta-data wins over defaultValue. If the meta-data bundle is absent, its null
     * dereference is caught like any other error, and the default is returned.
     */
    private String readLargeIconFromManifest(String defaultValue) {
        String result = null;
        final Context context = MRGService.getAppContext();
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            result = appInfo.metaData.getString("games.my.mrgs.notifications.large_notification_icon");
        } catch (Throwable t) {
            MRGSLog.d("FacebookNotificationCenter could not take large icon from manifest");
            // not critical error
        }

        return !StringUtils.isEmpty(result) ? result : defaultValue;
    }

    /**
     * Like the large-icon lookup, but with a last fallback: when both the manifest and
     * defaultValue are empty, it uses the entry name of the application's launcher icon.
     */
    private String readSmallIconFromManifest(String defaultValue) {
        String result = null;
        final Context context = MRGService.getAppContext();
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            result = appInfo.metaData.getString("games.my.mrgs.notifications.small_notification_icon");
        } catch (Throwable t) {
            MRGSLog.d("FacebookNotificationCenter could not take small icon from manifest");
            // not critical error
        }

        result = !StringUtils.isEmpty(result) ? result : defaultValue;

        if (StringUtils.isEmpty(result)) {
            // The launcher icon id is turned back into a resource entry name because the rest of
            // the class works with names and resolves them through resolveIconResourceId.
            final ApplicationInfo appInfo = context.getApplicationInfo();
            final int launcherResId = appInfo.icon;
            result = context.getResources().getResourceEntryName(launcherResId);
        }

        return result;
    }

    /**
     * The large icon falls back to the small one, so pushLargeIconName is empty only when
     * pushIconName is too. A null small icon is logged and also recorded as an SDK integration
     * problem.
     */
    private void initIconNames(MRGServiceParams params) {
        pushIconName = readSmallIconFromManifest(params.getPushIcon());
        pushLargeIconName = readLargeIconFromManifest(params.getPushIconLarge());
        if (StringUtils.isEmpty(pushLargeIconName)) {
            pushLargeIconName = pushIconName;
        }

        if (pushIconName == null) {
            IntegrationChecker.getInstance().addSdkProblem("FacebookNotificationCenter",
                    "could not create push notification icon");
            MRGSLog.error("FacebookNotificationCenter could not create push notification icon");
        }
    }

    @Override
    public void setLocalDelegate(MRGSPushNotificationHandler.MRGSPushNotificationDelegate notificationDelegate) {
        MRGSLog.d("FacebookNotificationCenter setLocalDelegate not supported for Facebook Cloud");
    }

    @Override
    public void setLocalGroupDelegate(MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate notificationDelegate) {
        MRGSLog.d("FacebookNotificationCenter setLocalGroupDelegate not supported for Facebook Cloud");
    }

    @Override
    public void setRemoteDelegate(MRGSPushNotificationHandler.MRGSPushNotificationDelegate notificationDelegate) {
        MRGSLog.d("FacebookNotificationCenter setRemoteDelegate not supported for Facebook Cloud");
    }

    /**
     * Local pushes are not stored by this class, so lookup by id always returns null.
     */
    @Override
    public MRGSPushNotification getLocalPush(int i) {
        return null;
    }

    @Override
    public MRGSList getAllLocalPushes() {
        // A new empty list is returned on every call.
        return new MRGSList();
    }

    /**
     * The delay is the notification date minus the current time. For example, a date 5000 ahead of
     * currentTime gives an interval of 5000. A past date gives a negative interval and is
     * rejected, while 0 is accepted. The difference is cast to int, so a very distant date
     * overflows the cast.
     */
    @Override
    public void addLocalPush(MRGSPushNotification pushNotification) {
        MRGSLog.function();

        String title = pushNotification.getTitle();
        String message = pushNotification.getMessage();
        int interval = (int) (pushNotification.getDate().getTime() - MRGSUtils.currentTime());
        if (interval < 0) {
            MRGSLog.error("FacebookNotificationCenter addLocalPush failed, the notification date cannot be less than the current date");
            return;
        }

        String payload = pushNotification.getDeveloperPayload().asJsonString();
        // The sender needs a bitmap, so when no candidate icon resolves, nothing is scheduled and
        // an error is logged instead.
        Bitmap bitmap = createNotificationBitmap(MRGService.getAppContext(), pushNotification);
        if (bitmap != null) {
            try {
                MRGSLog.vp("FacebookNotificationCenter bitmap byte count: " + bitmap.getByteCount());
                MRGSLog.d("FacebookNotificationCenter addLocalPush with interval: " + interval);

                // Passing this as the callback routes the Graph result to onCompleted. Exceptions
                // thrown here are only logged, so the caller never learns that scheduling failed.
                AppToUserNotificationSender.scheduleAppToUserNotification(title, message, bitmap, interval, payload, this);

            } catch (Throwable t) {
                MRGSLog.d("FacebookNotificationCenter addLocalPush failed: " + t);
            }
        } else {
            MRGSLog.error("FacebookNotificationCenter addLocalPush failed, push icon null");
        }
    }

    @Override
    public void onCompleted(GraphResponse response) {
        if (response.getError() != null) {
            MRGSLog.d("FacebookNotificationCenter addLocalPush error: " + response.getError());
        } else {
            MRGSLog.d("FacebookNotificationCenter addLocalPush succeed");
        }
    }

    @Override
    public void removeLocalPush(int i) {
        MRGSLog.d("FacebookNotificationCenter removeLocalPush not supported");
    }

    @Override
    public void setOnShouldShowListener(
            MRGSPushNotificationHandler.NotificationFilter mrgsPushNotificationFilter) {
        MRGSLog.d("FacebookNotificationCenter setOnShouldShowListener not supported for Facebook Cloud");
    }

    @Override
    public MRGSPushNotificationHandler.NotificationFilter getOnShouldShowListener() {
        MRGSLog.d("FacebookNotificationCenter getOnShouldShowListener not supported for Facebook Cloud");
        return null;
    }

    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationDelegate getLocalDelegate() {
        MRGSLog.d("FacebookNotificationCenter getLocalDelegate not supported for Facebook Cloud");
        return null;
    }

    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate getLocalGroupDelegate() {
        MRGSLog.d("FacebookNotificationCenter getLocalGroupDelegate not supported for Facebook Cloud");
        return null;
    }

    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationDelegate getRemoteDelegate() {
        MRGSLog.d("FacebookNotificationCenter getRemoteDelegate not supported for Facebook Cloud");
        return null;
    }

    /**
     * Reports notifications as enabled for any context, since this platform offers no way to check
     * them.
     */
    @Override
    public boolean areNotificationsEnabled(Context context) {
        return true;
    }

    @Override
    public void disableNotifications(int i) {
        MRGSLog.d("FacebookNotificationCenter disableNotifications not supported");
    }

    @Override
    public void enableNotifications(int i) {
        MRGSLog.d("FacebookNotificationCenter enableNotifications not supported");
    }

    /**
     * Always true, whatever id is passed, to match enableNotifications and disableNotifications,
     * which do nothing.
     */
    @Override
    public boolean isNotificationsEnabled(int i) {
        return true;
    }

    @Override
    public MRGSNotificationSettings getNotificationSettings() {
        // Callers must handle a null result here, because no settings object exists on this
        // platform.
        return null;
    }

    @Override
    public void setNotificationPermissionListener(
            MRGSNotificationPermissionListener mrgsNotificationPermissionListener) {
        MRGSLog.d("FacebookNotificationCenter setNotificationPermissionListener not supported for Facebook Cloud");
    }

    @Override
    public MRGSNotificationPermissionListener getNotificationPermissionListener() {
        MRGSLog.d("FacebookNotificationCenter getNotificationPermissionListener not supported for Facebook Cloud");
        return null;
    }

    @Override
    public void requestNotificationsPermissions() {
        MRGSLog.d("FacebookNotificationCenter requestNotificationPermission not supported for Facebook Cloud");
    }

    @Override
    public void createNotificationChannel(Context context,
            MRGSNotificationChannel mrgsNotificationChannel) {
        MRGSLog.d("FacebookNotificationCenter createNotificationChannel not supported");
    }

    @Override
    public void createNotificationChannelGroup(Context context,
            MRGSNotificationChannelGroup mrgsNotificationChannel) {
        MRGSLog.d("FacebookNotificationCenter createNotificationChannelGroup not supported");
    }

    /**
     * Always false, because createNotificationChannel never creates anything.
     */
    @Override
    public boolean isNotificationChannelExists(Context context, String s) {
        return false;
    }

    @Override
    public boolean isNotificationGroupExists(Context context, String s) {
        return false;
    }

    @Override
    public void deleteNotificationChannel(Context context, String s) {
        MRGSLog.d("FacebookNotificationCenter deleteNotificationChannel not supported");
    }

    @Override
    public void deleteNotificationChannelGroup(Context context, String s) {
        MRGSLog.d("FacebookNotificationCenter deleteNotificationChannelGroup not supported");
    }

    @Override
    public List getNotificationChannelGroups(Context context) {
        return Collections.emptyList();
    }

    @Override
    public List getNotificationChannels(Context context) {
        return Collections.emptyList();
    }

    @Override
    public String getPushIcon() {
        return pushIconName;
    }

    @Override
    public String getPushLargeIcon() {
        return pushLargeIconName;
    }
}
