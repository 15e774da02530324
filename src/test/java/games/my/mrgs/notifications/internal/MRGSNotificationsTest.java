package games.my.mrgs.notifications.internal;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import bid.StartParams;

import com.britebex.tacticool.androidtacticoolhelper.MrgsHost;
import com.britebex.tacticool.androidtacticoolhelper.R;
import com.britebex.tacticool.androidtacticoolhelper.TacticoolActivity;
import com.britebex.tacticool.androidtacticoolhelper.TacticoolTestActivity;
import com.google.firebase.messaging.RemoteMessage;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MrgsTestBase;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSNotificationChannel;
import games.my.mrgs.notifications.MRGSNotificationChannelGroup;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import storage.FileStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MRGSNotificationsTest extends MrgsTestBase {
    private MRGSNotificationCenter center;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate =
            new MRGSPushNotificationHandler.MRGSPushNotificationDelegate() {
                @Override
                public void clickOnNotification(int id, String title, String message, MRGSMap payload, boolean isLocal) {
                    events.add("click " + id + " " + message + " local=" + isLocal + " " + payload.asJsonString());
                }

                @Override
                public void receivedNotification(int id, String title, String message, MRGSMap payload, boolean isLocal) {
                    events.add("received " + id + " " + message + " local=" + isLocal + " " + payload.asJsonString());
                }
            };

    /** Each test's application is a new process to Android: the module starts on it as at the SDK's start. */
    @Before
    public void startModule() {
        assertTrue(PushNotificationsManager.initialize(app, StartParams.getInstance().getParams(),
                PushNotificationsService.class, null));
        center = MRGSNotificationCenter.getInstance();
        MRGSPushNotificationHandler.setDelegate(null);
    }

    /** A local push due in an hour (the SDK takes the date in seconds). */
    private MRGSPushNotification localPush(int id, String message) {
        MRGSPushNotification push = MRGSPushNotification.create(message, id, System.currentTimeMillis() / 1000 + 3600);
        push.setTitle("Tacticool");
        return push;
    }

    /** The alarm goes off: Android sends the scheduled broadcast to MRGSLocalNotificationReceiver. */
    private void fireAlarm() throws Exception {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        await("the alarm", () -> alarms.peekNextScheduledAlarm() != null);
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification shown(String tag, int id) {
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (tag.equals(n.getTag()) && n.getId() == id) {
                return n.getNotification();
            }
        }
        return null;
    }

    /** A remote push as Firebase hands it to the service: the push JSON under "", its id and the encoded payload. */
    private void receiveRemote(int id, String alert) throws Exception {
        Bundle data = new Bundle();
        data.putString("", new JSONObject().put("title", "Tacticool").put("alert", alert).toString());
        data.putString("ref", String.valueOf(id));
        data.putString("params", Base64.encodeToString("{\"raid\":\"north\"}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        Robolectric.buildService(MRGSFCMIntentService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /** Android starts the notification's click activity, which stops once the launcher is in front. */
    private Intent click(Notification notification) {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        ActivityController<MRGSGNotificationClickHandlerActivity> c =
                Robolectric.buildActivity(MRGSGNotificationClickHandlerActivity.class, intent).setup();
        Intent launcher = shadowOf(c.get()).getNextStartedActivity();
        c.pause().stop().destroy();
        return launcher;
    }

    /** Job 1: the loader starts the module and MRGSNotificationCenter is its manager. */
    @Test
    public void moduleLoadsThroughTheLoader() throws Exception {
        int mark = backend.received.size();
        Object[] report = new Object[1];
        MRGService.getInstance().checkIntegration(r -> report[0] = r);
        await("integration check", () -> report[0] != null);
        JSONObject check = since(mark, "IntegrationCheck").get(0).json().getJSONObject("POST").getJSONObject("check");
        assertEquals("6.38.4:11443", check.getJSONObject("modules").getString("MRGSNotificationsModule"));
        assertEquals(1, check.getInt("is_using_mrgs_notifications"));
        assertTrue(center instanceof PushNotificationsManager);
        assertEquals("ic_mrgs_push", center.getPushLargeIcon());
    }

    /** Job 2: a local push is stored encrypted, scheduled, shown in its group with its custom view, and its group cleared. */
    @Test
    public void localPushIsScheduledShownAndGrouped() throws Exception {
        center.setLocalDelegate(delegate);
        MRGSPushNotification push = localPush(7001, "Your squad is ready");
        push.setGroupId(12);
        push.setGroupTitle("Squad");
        push.setCustomViewByName("mrgs_notification_custom", app);
        push.setCustomViewTextString("mrgs_notification_title", "Ready!", app);
        center.addLocalPush(push);
        await("the push stored", () -> center.getLocalPush(7001) != null);
        assertEquals(1, center.getAllLocalPushes().size());
        byte[] stored = Files.readAllBytes(Paths.get(FileStorage.getDirectory() + "local_notifications.data"));
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("squad"));
        long due = push.getDate().getTime() * 1000;
        assertEquals(due, shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime);

        fireAlarm();
        Notification shown = shown("mrgs.notification.local", 7001);
        assertNotNull(shown);
        assertEquals("Squad", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.layout.mrgs_notification_custom, shown.contentView.getLayoutId());
        assertEquals("[received 7001 Your squad is ready local=true {}]", events.toString());
        assertNull("a shown push is done", center.getLocalPush(7001));
        assertTrue(PushGroupingStorage.getInstance(app).hasGroup(12));

        shown.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PushGroupingStorage.getInstance(app).hasGroup(12));
    }

    /** Job 3: channels and groups are created, listed and deleted in the system. */
    @Test
    public void channelsAndGroupsAreCreatedListedAndDeleted() {
        center.createNotificationChannelGroup(app, new MRGSNotificationChannelGroup("squad", "Squad"));
        MRGSNotificationChannel raids = new MRGSNotificationChannel("raids", "Raids", NotificationManager.IMPORTANCE_HIGH);
        raids.setGroup("squad");
        raids.setDescription("Raid alerts");
        raids.enableVibration(true);
        raids.setSound("horn");
        center.createNotificationChannel(app, raids);

        NotificationChannel system = app.getSystemService(NotificationManager.class).getNotificationChannel("raids");
        assertEquals("squad", system.getGroup());
        assertEquals("android.resource://" + app.getPackageName() + "/raw/horn", system.getSound().toString());
        MRGSNotificationChannel listed = center.getNotificationChannels(app).get(0);
        assertEquals("Raids", listed.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, listed.getImportance());
        assertEquals("Raid alerts", listed.getDescription());
        assertTrue(listed.shouldVibrate());
        assertEquals("Squad", center.getNotificationChannelGroups(app).get(0).getName());

        center.deleteNotificationChannel(app, "raids");
        center.deleteNotificationChannelGroup(app, "squad");
        assertFalse(center.isNotificationChannelExists(app, "raids"));
        assertFalse(center.isNotificationGroupExists(app, "squad"));
    }

    /** Job 4: the game asks for POST_NOTIFICATIONS through PostPermissionActivity; the answer reaches the listener and the settings. */
    @Test
    public void postPermissionIsRequestedAndAnswered() throws Exception {
        List<Boolean> answers = new ArrayList<>();
        center.setNotificationPermissionListener(answers::add);
        assertEquals(MRGSNotificationSettings.AuthorizationStatus.NOT_DETERMINED, center.getNotificationSettings().getAuthorizationStatus());

        ActivityController<TacticoolTestActivity> game = foreground();
        center.requestNotificationsPermissions();
        Intent request = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(PostPermissionActivity.class.getName(), request.getComponent().getClassName());
        ActivityController<PostPermissionActivity> shownPrompt = Robolectric.buildActivity(PostPermissionActivity.class, request).setup();
        PostPermissionActivity prompt = shownPrompt.get();
        assertEquals(1005, shadowOf(prompt).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        prompt.onRequestPermissionsResult(1005, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shownPrompt.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(true), answers);
        assertTrue(prompt.isFinishing());
        MRGSNotificationSettings settings = center.getNotificationSettings();
        assertEquals(MRGSNotificationSettings.AuthorizationStatus.AUTHORIZED, settings.getAuthorizationStatus());
        assertFalse(settings.canRequestPermission());
    }

    /** Job 4: a disabled type is not shown when its time comes; the show filter decides for the rest. */
    @Test
    public void disabledTypesAndTheShowFilterKeepPushesOut() throws Exception {
        center.setLocalDelegate(delegate);
        center.setRemoteDelegate(delegate);
        center.addLocalPush(localPush(7101, "Daily reward"));
        await("the push stored", () -> center.getLocalPush(7101) != null);
        center.disableNotifications(MRGSNotificationCenter.NOTIFICATIONS_TYPE_ALL);
        center.enableNotifications(MRGSNotificationCenter.NOTIFICATIONS_TYPE_REMOTE);
        assertFalse(center.isNotificationsEnabled(MRGSNotificationCenter.NOTIFICATIONS_TYPE_LOCAL));
        fireAlarm();
        assertNull(shown("mrgs.notification.local", 7101));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        List<String> filtered = new ArrayList<>();
        center.setOnShouldShowListener((push, isDirect) -> {
            filtered.add(push.getId() + " " + isDirect);
            return false;
        });
        receiveRemote(520, "Raid starts");
        assertEquals(Arrays.asList("520 true"), filtered);
        assertNull(shown("mrgs.notification.remote", 520));
        assertEquals("[received 520 Raid starts local=false {\"raid\":\"north\"}]", events.toString());
    }

    /** Job 5: a token that comes while the app is away is kept, then sent at the start; a remote push is shown and reported. */
    @Test
    public void remotePushIsShownAndTokensReachTheServer() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MRGSUsers.getInstance().setUserId("raider-" + System.nanoTime());
        MRGSPushNotificationHandler.setDelegate(delegate);
        MRGSFCMIntentService service = Robolectric.buildService(MRGSFCMIntentService.class).create().get();
        String kept = "fcm-kept-" + System.nanoTime();
        service.onNewToken(kept);
        assertFalse(backend.push.tokens.containsValue(kept));

        ActivityController<TacticoolTestActivity> game = foreground();
        await("the kept token", () -> backend.push.tokens.containsValue(kept));
        assertEquals(kept, MRGSPushNotificationHandler.getToken());
        String fresh = "fcm-fresh-" + System.nanoTime();
        service.onNewToken(fresh);
        await("the new token", () -> backend.push.tokens.containsValue(fresh));
        assertEquals(fresh, MRGSPushNotificationHandler.getToken());

        background(game);
        receiveRemote(501, "Raid starts");
        Notification shown = shown("mrgs.notification.remote", 501);
        assertNotNull(shown);
        assertEquals("Raid starts", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("[received 501 Raid starts local=false {\"raid\":\"north\"}]", events.toString());
        await("the delivery report", () -> backend.push.delivered.contains(501L));
    }

    /** A delivery while no user is logged in is kept, and reported at the next start once a user is. */
    @Test
    public void reportsKeptWithoutAUserGoOutAtTheNextStart() throws Exception {
        MRGSUsers.getInstance().logoutCurrentUser();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MRGSPushNotificationHandler.setDelegate(delegate);
        receiveRemote(530, "Supply drop");
        assertTrue(NotificationPrefs.hasPendingNotificationId(app));

        MRGSUsers.getInstance().setUserId("late-" + System.nanoTime());
        foreground();
        await("the kept report", () -> backend.push.delivered.contains(530L));
        assertFalse(NotificationPrefs.hasPendingNotificationId(app));
    }

    /** Job 6: a click kept before the delegate sends its payload's request to the server once, not again at the replay. */
    @Test
    public void aKeptClickSendsItsRequestOnce() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MRGSUsers.getInstance().setUserId("once-" + System.nanoTime());
        String payload = "{\"GET\":{\"action\":\"RaidReward\"},\"POST\":{\"raid\":\"north\"},\"SENDING_PARAMS\":{\"SEND_NOW\":true}}";
        Bundle data = new Bundle();
        data.putString("", new JSONObject().put("title", "Tacticool").put("alert", "Reward ready").toString());
        data.putString("ref", "504");
        data.putString("params", Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        Robolectric.buildService(MRGSFCMIntentService.class).create().get().onMessageReceived(new RemoteMessage(data));
        click(shown("mrgs.notification.remote", 504));
        MRGSPushNotificationHandler.setDelegate(delegate);

        await("the payload's request", () -> backend.received("RaidReward").size() > 0);
        assertFalse("the request is sent again", MrgsHost.await(() -> backend.received("RaidReward").size() > 1, 3000));
    }

    /** Job 6: a click brings the game forward and reaches the remote, local or group delegate; clicks before a delegate are replayed. */
    @Test
    public void clicksReachTheDelegatesAndWaitForThem() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MRGSUsers.getInstance().setUserId("clicker-" + System.nanoTime());
        receiveRemote(502, "Raid starts");
        Intent launcher = click(shown("mrgs.notification.remote", 502));
        assertEquals(TacticoolActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue(events.isEmpty());
        MRGSPushNotificationHandler.setDelegate(delegate);
        assertEquals("the click kept before the delegate",
                "[received 502 Raid starts local=false {\"raid\":\"north\"}, click 502 Raid starts local=false {\"raid\":\"north\"}]",
                events.toString());
        await("the click report", () -> backend.push.clicked.contains(502L));

        events.clear();
        List<String> groups = new ArrayList<>();
        center.setLocalDelegate(delegate);
        center.setLocalGroupDelegate((groupId, ids, payloads, isLocal) -> groups.add(groupId + " " + ids + " " + isLocal));
        MRGSPushNotification push = localPush(7201, "Clan war");
        push.setGroupId(30);
        push.setDeveloperPayload(new MRGSMap("war", "7"));
        center.addLocalPush(push);
        await("the push stored", () -> center.getLocalPush(7201) != null);
        fireAlarm();
        click(shown("mrgs.notification.local", 7201));
        assertEquals("[30 [7201] true]", groups.toString());
        assertEquals("click 7201 Clan war local=true {\"war\":\"7\"}", events.get(1));
    }
}
