/*
 * Manages local and remote notifications for the notification module: it checks notification
 * permission, manages Android notification channels and groups, and schedules local pushes through
 * AlarmManager. The constructor resolves the icons, sets up the push provider, migrates old stored
 * values, reloads saved local pushes and schedules them again. Local pushes live in the
 * localPushes map, which is mirrored to LocalNotificationStorage after each change. The map also
 * serves as the lock for every schedule or remove step. Requests for notification permission go
 * through the requestPermissionOnStart, requestNotificationsPermissions and
 * requestPostNotificationsPermission methods, and a stored flag makes sure the start-up prompt is
 * shown once.
 */
package games.my.mrgs.notifications.internal;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.device.DeviceUtils;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUtils;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSNotificationChannel;
import games.my.mrgs.notifications.MRGSNotificationChannelGroup;
import games.my.mrgs.notifications.MRGSNotificationPermissionListener;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.notifications.internal.exceptions.NotificationInvalidTimeException;
import app.brarotor.IntegrationChecker;
import app.brarotor.IntegrationModule;
import storage.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class NotificationCenterImpl extends MRGSNotificationCenter {

  /**
   * Preference key for the flag that records whether the start-up permission prompt was already
   * launched, or skipped because the target SDK is below 33. It is set by
   * requestPostNotificationsPermission and read by enableNotifications and
   * requestPermissionOnStart.
   */
  private static final String NOTIFICATIONS_POST_PERMISSION_REQUESTED_ON_START = "games.my.mrgs.notifications.post_permission_was_requested_on_start";

  @NonNull
  private final Context context;
  @NonNull
  private final MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter localDelegateWrapper;
  @NonNull
  private final MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper localGroupDelegateWrapper;
  @NonNull
  private final MRGSPushNotificationHandler.NotificationPermissionWrapper permissionListenerHolder;

  @NonNull
  private final NotificationTypeSettings typeSettings;
  /**
   * Copied from the service params at construction. When true on Android 13+, the constructor
   * marks permission as not to be asked, and startDeferredPermissionRequest makes no request.
   */
  private final boolean deferredPushStart;

  /**
   * Resource names chosen by initIcons. pushIcon is never null after a successful constructor,
   * because initIcons returning false makes the constructor throw.
   */
  private String pushIcon;
  private String pushLargeIcon;

  /**
   * Local pushes keyed by notification id, so adding a push with an existing id replaces it. The
   * map itself is the monitor for add, remove and restart, so a change and the storage save after
   * it happen as one unit.
   */
  private final Map<Integer, MRGSPushNotification> localPushes = new ConcurrentHashMap<>();
  @NonNull
  private final LocalNotificationStorage localPushStorage;
  @NonNull
  private final DelegatingNotificationFilter onShouldShowHolder;

  public NotificationCenterImpl(
      @NonNull Context context,
      @NonNull MRGServiceParams params,
      @NonNull MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter localDelegateWrapper,
      @NonNull DelegatingNotificationFilter onShouldShowHolder,
      @NonNull MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper localGroupDelegateWrapper,
      @NonNull Class<?> moduleClass,
      @Nullable PushProvider pushProvider,
      @NonNull MRGSPushNotificationHandler.NotificationPermissionWrapper permissionListenerHolder
  ) {
    this.typeSettings = new NotificationTypeSettings();

    this.context = context;
    this.localDelegateWrapper = localDelegateWrapper;
    this.localGroupDelegateWrapper = localGroupDelegateWrapper;
    this.onShouldShowHolder = onShouldShowHolder;
    this.permissionListenerHolder = permissionListenerHolder;
    this.deferredPushStart = params.isDeferredPushStart();

    // Icons are resolved first because scheduleLocalPush refuses to run without them, and
    // restartLocalNotifications below depends on that.
    if (!initIcons(params)) {
      throw new IllegalStateException("Couldn't update NotificationCenter");
    }

    // A provider passed in by the caller takes priority. Otherwise the delegate picks one from the
    // platform in the params.
    if (null != pushProvider) {
      PushProviderDelegate.setProvider(pushProvider);
    } else {
      PushProviderDelegate.init(params.getPlatform());
    }
    PushProviderDelegate.getInstance().initialize2(context);

    // True below Android 13 or when start is not deferred. For example, on Android 13+ with
    // deferredPushStart true, permission is marked as not to be asked.
    boolean shouldAskPermissionPostNexVersion = !isAndroid13OrHigher() || !deferredPushStart;
    typeSettings.setShouldAskPermission(shouldAskPermissionPostNexVersion);

    // Migration runs before LocalNotificationStorage is built, so the storage reads values already
    // moved to their current place.
    migrateStoredData(context, moduleClass);

    localPushStorage = new LocalNotificationStorage(context);
    // Saved pushes are loaded into memory before the restart, which schedules each loaded entry
    // again.
    localPushes.putAll(localPushStorage.getNotifications());

    restartLocalNotifications();

    ((IntegrationModule) IntegrationChecker.getModule(moduleClass)).initialized();
  }


  @Override
  public void addLocalPush(
      @NonNull final MRGSPushNotification pushNotification
  ) {
    MRGSLog.function();
    // The work runs on a background thread, so the call returns before scheduling finishes.
    // Failures are only logged and are not reported to the caller.
    ThreadUtils.invokeInBackground(() -> {
      synchronized (localPushes) {
        try {
          // Scheduling comes before the put, so a push that is rejected (past time, disabled type,
          // missing icons) is never stored or saved.
          scheduleLocalPush(pushNotification);
          localPushes.put(pushNotification.getId(), pushNotification);
          // The whole map is saved after each add, so storage matches memory.
          localPushStorage.saveNotifications(localPushes);
        } catch (java.lang.Exception e) {
          MRGSLog.error("MRGSNotification couldn't add local notification, cause:  ", e);
        }
      }
    });
  }

  @Override
  public boolean areNotificationsEnabled(@NonNull Context context) {
    return NotificationManagerCompat.from(context).areNotificationsEnabled();
  }

  @Override
  public void createNotificationChannel(
      @NonNull Context context,
      @NonNull MRGSNotificationChannel mrgsChannel
  ) {
    MRGSLog.function();
    // Channels exist only on Android O and later. On older versions this method does nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      int importance = mrgsChannel.getImportance();

      NotificationChannel channel = new NotificationChannel(
          mrgsChannel.getId(),
          mrgsChannel.getName(),
          importance
      );
      if (!StringUtils.isEmpty(mrgsChannel.getDescription())) {
        channel.setDescription(mrgsChannel.getDescription());
      }
      channel.enableLights(mrgsChannel.shouldShowLights());
      // The light color is always blue; the channel only chooses whether lights are on.
      channel.setLightColor(Color.BLUE);
      channel.enableVibration(mrgsChannel.shouldVibrate());
      channel.setGroup(mrgsChannel.getGroup());
      if (!StringUtils.isEmpty(mrgsChannel.getSound())) {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build();
        String mode = "android.resource://" + context.getPackageName() + "/raw/";
        String sound = mrgsChannel.getSound();
        channel.setSound(Uri.parse(mode + sound), audioAttributes);
      }

      MRGSLog.vp("MRGSNotification createNotificationChannel: " + mrgsChannel.toString());
      NotificationManagerCompat.from(context).createNotificationChannel(channel);
    }
  }

  @Override
  public void createNotificationChannelGroup(
      @NonNull Context context,
      @NonNull MRGSNotificationChannelGroup mrgsChannelGroup
  ) {
    MRGSLog.function();
    // Groups, like channels, are only created on Android O and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      final NotificationChannelGroup nativeGroup = new NotificationChannelGroup(
          mrgsChannelGroup.getId(),
          mrgsChannelGroup.getName()
      );

      MRGSLog.vp("MRGSNotification createNotificationChannelsGroup: " + mrgsChannelGroup.toString());
      NotificationManagerCompat.from(context).createNotificationChannelGroup(nativeGroup);
    }
  }

  @Override
  public void deleteNotificationChannel(
      @NonNull Context context,
      @NonNull String channelId
  ) {
    MRGSLog.function();
    NotificationManagerCompat.from(context).deleteNotificationChannel(channelId);
  }

  @Override
  public void deleteNotificationChannelGroup(@NonNull Context context, @NonNull String groupId) {
    MRGSLog.function();
    NotificationManagerCompat.from(context).deleteNotificationChannelGroup(groupId);
  }

  @Override
  public void disableNotifications(int notificationType) {
    MRGSLog.d("MRGSNotification disableNotifications with type: " + notificationType);
    typeSettings.disable(notificationType);
  }

  @Override
  public void enableNotifications(int notificationType) {
    MRGSLog.d("MRGSNotification enableNotifications with type: " + notificationType);
    // The start-up prompt is tried only when the permission is missing and the prompt has not
    // already been launched. The type is enabled in either case.
    if (!hasPostNotificationsPermission()
        && !MRGSUtils.getBoolean(NOTIFICATIONS_POST_PERMISSION_REQUESTED_ON_START, false)) {
      requestPermissionOnStart();
    }
    typeSettings.enable(notificationType);
  }

  @NonNull
  @Override
  public MRGSList getAllLocalPushes() {
    // Each entry is rebuilt from its JSON, so callers get copies, and changing them does not
    // affect the stored pushes.
    MRGSList pushes = new MRGSList();
    for (MRGSPushNotification item : localPushes.values()) {
      if (null != item) {
        pushes.add(MRGSPushNotification.create(item.getJson()));
      }
    }

    return pushes;
  }

  @Override
  public MRGSPushNotificationHandler.MRGSPushNotificationDelegate getLocalDelegate() {
    return localDelegateWrapper;
  }

  @Override
  public MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate getLocalGroupDelegate() {
    return localGroupDelegateWrapper;
  }

  @Nullable
  @Override
  public MRGSPushNotification getLocalPush(int pushId) {
    MRGSPushNotification push = localPushes.get(pushId);

    // Returns a JSON-built copy, for the same reason as getAllLocalPushes, or null for an unknown
    // id.
    return null != push ? MRGSPushNotification.create(push.getJson()) : null;
  }

  @Override
  public List<MRGSNotificationChannelGroup> getNotificationChannelGroups(
      @NonNull Context context
  ) {
    MRGSLog.function();
    // Below Android O an empty list is returned, so isNotificationGroupExists is always false
    // there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      List<NotificationChannelGroup> nativeGroups = NotificationManagerCompat.from(context).getNotificationChannelGroups();
      List<MRGSNotificationChannelGroup> groups = new ArrayList<>(nativeGroups.size());
      for (NotificationChannelGroup grp : nativeGroups) {
        String id = grp.getId();
        // A null group name is turned into an empty string.
        String name = grp.getName() != null ? grp.getName().toString() : "";
        groups.add(new MRGSNotificationChannelGroup(id, name));
      }
      return groups;
    }
    return new ArrayList<>();
  }

  @Override
  public List<MRGSNotificationChannel> getNotificationChannels(@NonNull Context context) {
    MRGSLog.function();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      List<NotificationChannel> channels = NotificationManagerCompat.from(context).getNotificationChannels();
      List<MRGSNotificationChannel> resultList = new ArrayList<>(channels.size());
      for (NotificationChannel channel : channels) {
        String id = channel.getId();
        String name = channel.getName() != null ? channel.getName().toString() : "";
        int importance = channel.getImportance();
        MRGSNotificationChannel mrgsChannel = new MRGSNotificationChannel(id, name, importance);
        mrgsChannel.setDescription(channel.getDescription());
        mrgsChannel.setGroup(channel.getGroup());
        mrgsChannel.enableVibration(channel.shouldVibrate());
        mrgsChannel.enableLights(channel.shouldShowLights());
        // A channel with no sound is reported with an empty sound string instead of null.
        if (null != channel.getSound()) {
          mrgsChannel.setSound(channel.getSound().toString());
        } else {
          mrgsChannel.setSound("");
        }
        resultList.add(mrgsChannel);
      }
      return resultList;
    }
    return new ArrayList<>();
  }

  @Nullable
  @Override
  public MRGSNotificationPermissionListener getNotificationPermissionListener() {
    return permissionListenerHolder;
  }

  @Override
  public MRGSNotificationSettings getNotificationSettings() {
    // On Android 13+ the status has three outcomes. Granted gives AUTHORIZED. Not granted after
    // the prompt was shown gives DENIED, with shouldShowRequest true only if a current activity
    // exists and Android allows a rationale. Otherwise the status stays NOT_DETERMINED with
    // shouldShowRequest true.
    MRGSNotificationSettings.AuthorizationStatus status = MRGSNotificationSettings.AuthorizationStatus.NOT_DETERMINED;
    boolean shouldShowRequest = false;

    if (isAndroid13OrHigher()) {
      boolean isRequestWasShown = MRGSUtils.getBoolean("post_notification_request_was_show", false);
      if (areSystemNotificationsGranted()) {
        status = MRGSNotificationSettings.AuthorizationStatus.AUTHORIZED;
      } else if (isRequestWasShown) {
        status = MRGSNotificationSettings.AuthorizationStatus.DENIED;
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity != null
            && ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.POST_NOTIFICATIONS")) {
          shouldShowRequest = true;
        }
      } else {
        shouldShowRequest = true;
      }
    } else {
      // Below Android 13 there is no runtime prompt. The status comes from the app-level
      // notification setting, and shouldShowRequest stays false.
      status = areNotificationsEnabled(context)
          ? MRGSNotificationSettings.AuthorizationStatus.AUTHORIZED
          : MRGSNotificationSettings.AuthorizationStatus.DENIED;
    }

    return new NotificationSettingsImpl(status, shouldShowRequest);
  }

  @NonNull
  @Override
  public MRGSPushNotificationHandler.NotificationFilter getOnShouldShowListener() {
    return onShouldShowHolder.getDelegate();
  }

  @Override
  public String getPushIcon() {
    return pushIcon;
  }

  @Override
  public String getPushLargeIcon() {
    return pushLargeIcon;
  }

  @Override
  public MRGSPushNotificationHandler.MRGSPushNotificationDelegate getRemoteDelegate() {
    return MRGSPushNotificationHandler.getDelegate();
  }

  @Override
  public boolean isNotificationChannelExists(@NonNull Context context, @NonNull String channelId) {
    // Scans the channel list from getNotificationChannels, so below Android O this is always
    // false.
    List<MRGSNotificationChannel> channels = getNotificationChannels(context);
    for (MRGSNotificationChannel channel : channels) {
      if (channel.getId().equals(channelId)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isNotificationGroupExists(
      @NonNull Context context,
      @NonNull String groupId
  ) {
    List<MRGSNotificationChannelGroup> groups = getNotificationChannelGroups(context);
    for (MRGSNotificationChannelGroup group : groups) {
      if (group.getId().equals(groupId)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isNotificationsEnabled(int notificationType) {
    return typeSettings.isEnabled(notificationType);
  }

  public void startDeferredPermissionRequest() {
    // The request is made only when deferredPushStart is false. When it is true, this call does
    // nothing.
    if (!deferredPushStart) {
      requestPermissionOnStart();
    }
  }

  @Override
  public void removeLocalPush(int id) {
    MRGSLog.function();
    // This takes the same monitor as add and restart. Java locks are reentrant, so
    // restartLocalNotifications can call this while it already holds the lock.
    synchronized (localPushes) {
      try {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, MRGSLocalNotificationReceiver.class);
        // The request code is the notification id, the same one scheduleLocalPush uses.
        // AlarmManager.cancel matches the PendingIntent by request code and Intent filter, not by
        // extras.
        PendingIntent pending = PendingIntent.getBroadcast(
            context,
            id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        alarmManager.cancel(pending);

        // Storage is written only when an entry was actually removed, so removing an unknown id
        // only cancels the alarm.
        if (localPushes.remove(id) != null) {
          localPushStorage.saveNotifications(localPushes);
        }

        MRGSLog.d("MRGSNotification notification was removed:  " + id);
      } catch (java.lang.Throwable e) {
        MRGSLog.error("MRGSNotification couldn't remove notification, cause: ", e);
      }
    }
  }

  @Override
  public void requestNotificationsPermissions() {
    // Below Android 13 there is nothing to request. The listener gets the current app-level
    // setting right away.
    if (!isAndroid13OrHigher()) {
      MRGSLog.d("Request notification was skipped.");
      permissionListenerHolder.onGrandNotificationsResult(areNotificationsEnabled(context));
      return;
    }

    // If the permission is already held, the listener is called at once and no prompt is shown.
    if (hasPostNotificationsPermission()) {
      MRGSLog.d("Post notifications permission has already granted");
      permissionListenerHolder.onGrandNotificationsResult(areSystemNotificationsGranted());
    } else {
      requestPostNotificationsPermission();
    }
  }

  @Override
  public void setLocalDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate) {
    localDelegateWrapper.setDelegate(delegate);
  }

  @Override
  public void setLocalGroupDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegate delegate) {
    localGroupDelegateWrapper.setDelegate(delegate);
  }

  @Override
  public void setNotificationPermissionListener(
      @Nullable MRGSNotificationPermissionListener listener
  ) {
    permissionListenerHolder.setListener(listener);
  }

  @Override
  public void setOnShouldShowListener(
      @Nullable MRGSPushNotificationHandler.NotificationFilter listener
  ) {
    onShouldShowHolder.setDelegate(listener);
  }

  @Override
  public void setRemoteDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate) {
    // A null delegate is ignored, so this cannot clear the remote delegate.
    if (null != delegate) {
      MRGSLog.d("MRGSNotification.setRemoteDelegate");
      MRGSPushNotificationHandler.setDelegate(delegate);
    }
  }

  private void scheduleLocalPush(MRGSPushNotification notification)
      throws NotificationInvalidTimeException {
    // Both icon names must be non-null. A failed init would already have thrown in the
    // constructor.
    if (!isPushIconsReady()) {
      throw new IllegalStateException("MRGSNotification module wasn't initialized properly");
    }

    // Type 2 is the type that controls local pushes here. If it is disabled, scheduling is
    // refused.
    if (!isNotificationsEnabled(2)) {
      throw new IllegalStateException("Local notifications are disabled");
    }

    // The date's getTime() value is multiplied by 1000 before it is compared with
    // System.currentTimeMillis(). For example, 1,700,000,000 becomes 1,700,000,000,000. Any time
    // at or before now throws NotificationInvalidTimeException.
    long pushTime = notification.getDate().getTime() * 1000L;
    if (pushTime <= System.currentTimeMillis()) {
      throw new NotificationInvalidTimeException(
          "Notification time " + pushTime + " less than device time " + System.currentTimeMillis()
      );
    }

    int notificationId = notification.getId();
    Intent intent = NotificationIntentFactory.createIntent(context, notification);
    // FLAG_CANCEL_CURRENT with the id as request code means that scheduling the same id again
    // replaces the earlier alarm.
    PendingIntent pending = PendingIntent.getBroadcast(
        context,
        notificationId,
        intent,
        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // RTC_WAKEUP uses wall-clock time and can wake the device when the alarm fires.
    alarmManager.set(AlarmManager.RTC_WAKEUP, pushTime, pending);

    MRGSLog.d("MRGSNotification#addLocalPush success: " + notificationId);
  }

  private void requestPermissionOnStart() {
    // Below Android 13, or once the start-up prompt was launched, no prompt is shown and the
    // listener gets the current grant state. Otherwise the normal request path runs.
    if (!isAndroid13OrHigher()
        || MRGSUtils.getBoolean(NOTIFICATIONS_POST_PERMISSION_REQUESTED_ON_START, false)) {
      MRGSLog.d(
          isAndroid13OrHigher() ? "Post notifications permission has already been requested on start."
              : "Request notification was skipped."
      );
      permissionListenerHolder.onGrandNotificationsResult(areSystemNotificationsGranted());
    } else {
      requestNotificationsPermissions();
    }
  }

  private void requestPostNotificationsPermission() {
    // When the app targets an SDK below 33, the prompt is not shown. Instead the flag is marked
    // and the default group and channel are created, so notifications have a channel to use.
    boolean isPostPermissionSupported = DeviceUtils.getTargetSdkVersion(context) >= 33;
    if (!isPostPermissionSupported) {
      MRGSUtils.putBoolean(NOTIFICATIONS_POST_PERMISSION_REQUESTED_ON_START, true);
      // The group is created before the channel because the default channel is assigned to that
      // group.
      createDefaultChannelGroup();
      createDefaultChannel();

      return;
    }

    Activity currentActivity = MRGService.getInstance().getCurrentActivity();
    // With no current activity, the method returns without calling the listener and without
    // setting the flag, so a later call can try again.
    if (currentActivity == null) {
      MRGSLog.d("Failed to request post notifications permission because current activity is null");
      return;
    }

    MRGSLog.d("Requesting post notifications permission");
    if (!MRGSUtils.getBoolean(NOTIFICATIONS_POST_PERMISSION_REQUESTED_ON_START, false)) {
      MRGSUtils.putBoolean(NOTIFICATIONS_POST_PERMISSION_REQUESTED_ON_START, true);
    }

    // The receiver passes the result from PostPermissionActivity to the permission listener.
    PostPermissionResultReceiver resultReceiver = new PostPermissionResultReceiver(
        permissionListenerHolder
    );
    PostPermissionActivity.start(currentActivity, resultReceiver);
  }

  private void createDefaultChannelGroup() {
    String groupId = "MRGS_DEFAULT_CHANNEL_GROUP";

    // Creating the group only when it is missing makes repeated calls harmless.
    boolean isGroupExists = isNotificationGroupExists(context, groupId);
    if (!isGroupExists) {
      MRGSNotificationChannelGroup group = new MRGSNotificationChannelGroup(
          groupId, "Default"
      );
      createNotificationChannelGroup(context, group);
      MRGSLog.d("MRGSNotification#startRequestNotificationPermission: notification group created");
    } else {
      MRGSLog.d("MRGSNotification#startRequestNotificationPermission: notification group exists");
    }
  }

  private void createDefaultChannel() {
    String channelId = "MRGS_DEFAULT_CHANNEL";

    // Creating the channel only when it is missing makes repeated calls harmless.
    boolean isChannelExists = isNotificationChannelExists(context, channelId);
    if (!isChannelExists) {
      MRGSNotificationChannel channel = new MRGSNotificationChannel(
          channelId, "Default"
      );
      channel.setGroup("MRGS_DEFAULT_CHANNEL_GROUP");
      createNotificationChannel(context, channel);
      MRGSLog.d(
          "MRGSNotification#startRequestNotificationPermission: notification channel created"
      );
    } else {
      MRGSLog.d("MRGSNotification#startRequestNotificationPermission: notification channel exists");
    }
  }

  private boolean hasPostNotificationsPermission() {
    int permissionCode = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS);
    return permissionCode == PackageManager.PERMISSION_GRANTED;
  }

  // Moves values kept in the legacy storage to their current place.
  private void migrateStoredData(@NonNull Context context, @NonNull Class<?> cls) {
    // Each value is moved only if its old copy exists. It is read, then cleared from the old
    // place, then written to the new place. This makes the migration a no-op on later starts.
    if (LegacyStorage.hasLegacyLong(context)) {
      long id = LegacyStorage.readLegacyLong(context);
      LegacyStorage.clearLegacyLong(context);
      LegacyStorage.writeLong(context, id);
    }
    if (LegacyStorage.hasLegacyGlobalLong(context)) {
      long id = LegacyStorage.readLegacyGlobalLong(context);
      LegacyStorage.clearLegacyGlobalLong(context);
      LegacyStorage.writeGlobalLong(id);
    }
    if (LegacyStorage.hasLegacyJson(context)) {
      JSONObject json = LegacyStorage.readLegacyJson(context);
      LegacyStorage.clearLegacyJson(context);
      LegacyStorage.writeJson(context, json);
    }

    if (LegacyStorage.hasLegacyExtraJson(context)) {
      JSONObject json = LegacyStorage.readLegacyExtraJson(context);
      LegacyStorage.clearLegacyExtraJson(context);
      LegacyStorage.writeExtraJson(context, json);
    }

    // Stores the module class for later use by other code.
    ModuleClassHolder.setModuleClass(cls);
  }

  private boolean isAndroid13OrHigher() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
  }

  private boolean isPushIconsReady() {
    // Both names must be present. initIcons copies the small icon into the large one when the
    // large one is empty, so in practice this depends on the small icon.
    return getPushIcon() != null && getPushLargeIcon() != null;
  }

  private boolean areSystemNotificationsGranted() {
    if (!isAndroid13OrHigher()) {
      return areNotificationsEnabled(context);
    } else {
      return hasPostNotificationsPermission();
    }
  }

  private boolean initIcons(@NonNull MRGServiceParams params) {
    pushIcon = resolveSmallIcon(params.getPushIcon());
    pushLargeIcon = resolveLargeIcon(params.getPushIconLarge());
    // For example, when no large icon is found anywhere, the large icon falls back to the small
    // one, so both end up with the same name.
    if (StringUtils.isEmpty(pushLargeIcon)) {
      pushLargeIcon = pushIcon;
    }
    if (pushIcon == null) {
      IntegrationChecker.getInstance().reportError("MRGSNotification", "could not create push notification icon");
      MRGSLog.error("MRGSNotification could not create push notification icon");
    }

    // Failure is reported only for a missing small icon. The constructor turns false into an
    // exception.
    return pushIcon != null;
  }

  @Nullable
  private String resolveLargeIcon(@Nullable String largeIcon) {
    String pLargeIcon = null;
    try {
      ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
          context.getPackageName(),
          PackageManager.GET_META_DATA
      );
      // If there is no manifest meta-data, the getString call throws and the catch below logs it.
      // Resolution then continues with the fallbacks.
      Bundle bundle = appInfo.metaData;
      pLargeIcon = bundle.getString("games.my.mrgs.notifications.large_notification_icon");
    } catch (java.lang.Throwable e) {
      MRGSLog.d("MRGSNotification could not take large icon from manifest");
    }
    // Priority order: the manifest meta-data value, then the value passed in (which is also saved
    // to typeSettings), then the value saved earlier in typeSettings.
    if (StringUtils.isEmpty(pLargeIcon)) {
      if (StringUtils.isNotEmpty(largeIcon)) {
        pLargeIcon = largeIcon;
        typeSettings.setLargeIcon(largeIcon);
      }
    }
    if (StringUtils.isEmpty(pLargeIcon)) {
      pLargeIcon = typeSettings.getLargeIcon();
    }

    return pLargeIcon;
  }

  @Nullable
  private String resolveSmallIcon(@Nullable String smallIcon) {
    String pIcon = null;
    try {
      ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
          context.getPackageName(),
          PackageManager.GET_META_DATA
      );
      Bundle bundle = appInfo.metaData;
      pIcon = bundle.getString("games.my.mrgs.notifications.small_notification_icon");
    } catch (java.lang.Throwable e) {
      MRGSLog.d("MRGSNotification could not take small icon from manifest");
    }
    // Same priority as for the large icon: manifest, then parameter (saved to typeSettings), then
    // the saved value, and finally the app's own launcher icon.
    if (StringUtils.isEmpty(pIcon)) {
      if (StringUtils.isNotEmpty(smallIcon)) {
        pIcon = smallIcon;
        typeSettings.setSmallIcon(smallIcon);
      }
    }
    if (StringUtils.isEmpty(pIcon)) {
      pIcon = typeSettings.getSmallIcon();
    }
    if (StringUtils.isEmpty(pIcon)) {
      // The last fallback is the app icon's resource entry name. This is what makes the result
      // normally non-null.
      int applicationIcon = context.getApplicationInfo().icon;
      pIcon = context.getResources().getResourceEntryName(applicationIcon);
    }

    return pIcon;
  }

  private void restartLocalNotifications() {
    // An empty map skips the background work.
    if (localPushes.isEmpty()) {
      MRGSLog.d("MRGSNotification no local notifications to restart");
    } else {
      MRGSLog.d("MRGSNotification restart local notifications, count: " + localPushes.size());
      ThreadUtils.invokeInBackground(() -> {
        synchronized (localPushes) {
          // Each stored push is scheduled again. If one fails, the rest are still tried.
          for (MRGSPushNotification item : localPushes.values()) {
            MRGSLog.d("MRGSNotification restart local notification: " + item.getId());
            try {
              scheduleLocalPush(item);
            } catch (java.lang.Exception e) {
              MRGSLog.d(
                  "MRGSNotification couldn't restart local notification, case: " + e.getMessage()
              );
              // Drop notifications that are expired by both device and server time
              if (e instanceof NotificationInvalidTimeException) {
                long deviceTimeSeconds = MRGSUtils.currentTimeSeconds();
                long serverTimeSeconds = MRGService.getInstance().getServerTime();
                boolean isExpiredByDevice = NotificationIntentFactory.isExpired(
                    item,
                    deviceTimeSeconds
                );
                boolean isExpiredByServer = NotificationIntentFactory.isExpired(
                    item,
                    serverTimeSeconds
                );

                // A push is removed only when it is expired by both the device clock and the
                // server clock. If either clock still counts it as pending, it is kept but not
                // scheduled.
                if (isExpiredByDevice && isExpiredByServer) {
                  int notificationId = item.getId();
                  MRGSLog.d(
                      "MRGSNotification this notification is expired and will be removed: "
                          + notificationId
                  );
                  // This re-enters the held lock. The map is a ConcurrentHashMap, so removing
                  // during this iteration does not throw.
                  removeLocalPush(notificationId);
                }
              }
            }
          }
        }
      });
    }
  }
}
