/*
 * Builds and posts Android notifications from two sources: local notifications described by Intent
 * extras, and remote pushes described by a string map whose entry under the empty key holds JSON.
 * The two factory methods first check the notification center's enable switches and, for remote
 * data, that the JSON parses; only then do they build a subclass, whose constructor copies
 * everything into the shared BaseNotification fields. Each subclass's show() tells a delegate,
 * asks shouldShow, makes sure the channel group and channel exist, and builds through
 * buildNotification, which calls back into the subclass for the click intent and custom view.
 * Local notifications are also recorded in PushGroupingStorage so several can be folded into one
 * group notification.
 */
package games.my.mrgs.notifications.internal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGService;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSNotificationChannel;
import games.my.mrgs.notifications.MRGSNotificationChannelGroup;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.utils.MRGSJson;
import helpers.PayloadHelper;
import resources.ResourceHelper;
import server.AppInfo;
import storage.StringUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static factory methods and nested notification types; nothing outside this class can
 * subclass BaseNotification, because its constructor is private.
 */
abstract public class NotificationFactory {
    private final static String logPrefix = "";
	/**
	 * Returns null instead of a notification when the center reports local notifications disabled,
	 * so callers must check for null before calling show().
	 */
	static BaseNotification createLocalNotification(Context context,Intent intent)
	{
		//due to settings we cancel showing of the local notification
		if (!MRGSNotificationCenter.getInstance().isNotificationsEnabled(2))
		{
			MRGSLog.warning(logPrefix+" local notifications are disabled");
			return null;
		}

		return new LocalNotification(context, intent);
	}

	/**
	 * Returns null when remote pushes are disabled, when the map has no string under the empty
	 * key, or when that string does not parse as a JSON map, so a non-null result always has a
	 * parseable body for RemotePushNotification to read.
	 */
	public static BaseNotification createRemoteNotification(Context context, Map data)
	{
		//due to settings we cancel showing of the remote notification
		if (!MRGSNotificationCenter.getInstance().isNotificationsEnabled(3))
		{
			MRGSLog.warning(logPrefix+" remote push notifications are disabled");
			return null;
		}

        // The key set is read only to be logged.
        final Set keySet = data.keySet();
        MRGSLog.d(logPrefix + " keyset is: " +keySet);

        // The cast means a non-string value under this key throws ClassCastException here instead
        // of being skipped like a missing one.
        String mapString = (String) data.get("");
        if (mapString == null)
        {
            MRGSLog.d(String.format(logPrefix + " Received push notification with wrong format: %s. Skip it.", data));
            return null;
        }
        // The parsed map is discarded; RemotePushNotification parses the same string again in
        // parseParams.
        if(MRGSJson.mapWithString(mapString) == null) {
            MRGSLog.d(logPrefix + " Map with string " + mapString + " returns null. Skip it.");
            return null;
        }
        return new RemotePushNotification(context,data);
	}
	
	/**
	 * A notification rebuilt from the extras of an Intent; every field is filled once in the
	 * constructor by readIntentExtras, and the Intent is kept because the custom view methods read
	 * more extras later.
	 */
	private static class LocalNotification extends BaseNotification {

        private static final String logPrefix = "";
		private final  Intent intent;
        /**
         * Key shared with PushGroupingStorage and the delete intent; notifications with the same
         * group id are merged into one group notification.
         */
        private int groupId = 0;

        private String groupTitle;
        private String groupMessage;
        /**
         * View id inside the custom layout that shows how many messages the group holds; when
         * non-zero, the group is shown through the custom view instead of an inbox list.
         */
        private int groupCounterId = 0;
        private String developerPayload;
        private MRGSMap payloadMap;

        /**
         * Each name-based extra under "mrgs.notification..." takes precedence over its older
         * numeric extra: if the name key is present, the numeric key is not read at all, and an
         * empty name leaves the field at 0.
         */
        private void readIntentExtras() {
            notificationId = intent.getIntExtra("MRGSNotificationId", 0);
            groupId = intent.getIntExtra("MRGSNotificationGroupId", 0);
            title = intent.getStringExtra("MRGSNotificationTitle");
            message = intent.getStringExtra("MRGSNotificationMessage");
            String extra = intent.getStringExtra("MRGSLargeNotificationChannelId");
            // Channel and channel group fields are overwritten only when the extra exists, so the
            // BaseNotification defaults stay in place otherwise.
            if (extra != null) {
                channelId = extra;
            }
            extra = intent.getStringExtra("MRGSLargeNotificationChannelName");
            if (extra != null) {
                channelName = extra;
            }
            extra = intent.getStringExtra("MRGSLargeNotificationChannelGroupId");
            if (extra != null) {
                channelGroupId = extra;
            }
            extra = intent.getStringExtra("MRGSLargeNotificationChannelGroupName");
            if (extra != null) {
                channelGroupName = extra;
            }
            // Missing visibility means VISIBILITY_NO_OVERRIDE, which applyVisibility treats as
            // leaving the builder's visibility untouched.
            visibility = intent.getIntExtra("MRGSLargeNotificationChannelVisibility", MRGSPushNotification.VISIBILITY_NO_OVERRIDE);

            if (intent.hasExtra("mrgs.notification.icon_small")) {
                String smallIconPath = intent.getStringExtra("mrgs.notification.icon_small");
                if (StringUtils.isNotEmpty(smallIconPath)) {
                    this.smallIconRes = ResourceHelper.getDrawableId(context, smallIconPath);
                }
            } else {
                smallIconRes = intent.getIntExtra("MRGSNotificationIcon", 0);
            }
            if (intent.hasExtra("mrgs.notification.icon_large")) {
                String largeIconPath = intent.getStringExtra("mrgs.notification.icon_large");
                if (StringUtils.isNotEmpty(largeIconPath)) {
                    this.largeIconRes = ResourceHelper.getDrawableId(context, largeIconPath);
                }
            } else {
                largeIconRes = intent.getIntExtra("MRGSLargeNotificationIcon", 0);
            }
            sound = intent.getStringExtra("MRGSNotificationSound");
            groupTitle = intent.getStringExtra("MRGSNotificationGroupTitle");
            groupMessage = intent.getStringExtra("MRGSNotificationGroupMessage");
            badgeNumber = intent.getIntExtra("MRGSNotificationBadgeNumber", 0);
            if (intent.hasExtra("mrgs.notification.custom.group_counter_id")) {
                String groupCounter = intent.getStringExtra("mrgs.notification.custom.group_counter_id");
                if (StringUtils.isNotEmpty(groupCounter)) {
                    this.groupCounterId = ResourceHelper.getViewId(context, groupCounter);
                }
            } else {
                groupCounterId = intent.getIntExtra("MRGSNotificationCustomGroupCounterId", 0);
            }
            developerPayload = intent.getStringExtra("MRGSNotificationDeveloperPayload");

            // The payload is first parsed as plain JSON, then, if that fails, parsed again after
            // PayloadHelper.decode; if both fail or no payload was given, an empty map is used so
            // the delegate and MRGSPushNotification never get null.
            MRGSMap m = null;
            if (developerPayload != null) {
                m = MRGSJson.mapWithString(developerPayload);
                if (m == null) {
                    m = MRGSJson.mapWithString(PayloadHelper.decode(developerPayload));
                }
            }
            payloadMap = (m == null ? new MRGSMap() : m);
        }

		/**
		 * The click Intent carries the title, message, id, group id and raw payload back to
		 * MRGSGNotificationClickHandlerActivity, with the local flag set so that activity can tell
		 * it apart from a remote click.
		 */
		@Override
		protected PendingIntent createContentIntent() {
			Intent appIntent = new Intent(context, MRGSGNotificationClickHandlerActivity.class);
			appIntent.putExtra("MRGSNotificationTitle", title);
			appIntent.putExtra("MRGSNotificationMessage", message);
			appIntent.putExtra("MRGSNotificationId", notificationId);
			appIntent.putExtra("MRGSNotificationGroupId", groupId);
            appIntent.putExtra("MRGSNotificationIsLocal", true);
            if (developerPayload != null) {
                appIntent.putExtra("MRGSNotificationDeveloperPayload", developerPayload);
            }
			appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// PendingIntents for the same activity are matched by request code, and extras do not
			// count in that match; offsetting by 1000 means local id 5 uses code 1005 while a
			// remote push with id 5 uses code 5, so FLAG_UPDATE_CURRENT on one does not rewrite
			// the other's extras.
			int requestCode = notificationId + 1000;
			return PendingIntent.getActivity(context, requestCode, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}

        /**
         * Builds the value object that the should-show filter receives; icon ids are turned back
         * into names with ResourceHelper.resolveString.
         */
        @Override
        protected MRGSPushNotification createPushNotification() {
            MRGSPushNotification notification = MRGSPushNotification.create(message, notificationId, new Date());
            notification.setTitle(title);
            notification.setIcon(ResourceHelper.resolveString(context, smallIconRes));
            notification.setLargeIcon(ResourceHelper.resolveString(context, largeIconRes));
            notification.setChannelId(channelId);
            notification.setChannelName(channelName);
            notification.setChannelGroupId(channelGroupId);
            notification.setChannelGroupName(channelGroupName);
            notification.setBadgeNumber(badgeNumber);
            notification.setSound(sound);
            notification.setVisibility(visibility);
            notification.setDeveloperPayload(payloadMap);

		    return notification;
        }

        /**
         * The name-based layout key is tried first; the numeric key is used only when the name key
         * is absent, and null means no custom view, so buildBuilder keeps the standard layout.
         */
        @Override
		protected RemoteViews createCustomView() {
		    if (intent.hasExtra("mrgs.notification.custom.view_id")) {
                return buildCustomViewFromName();
		    }
		    if (intent.hasExtra("MRGSNotificationCustomViewId")) {
		        return buildCustomViewFromId();
            }
			return null;
		}

        /**
         * Called before the should-show check, so the local delegate hears about the notification
         * even when it is then hidden because the app is active.
         */
        protected void notifyDelegate() {
            MRGSPushNotificationHandler.MRGSPushNotificationDelegate localDelegate = MRGSNotificationCenter.getInstance().getLocalDelegate();
            if (localDelegate != null) {
                localDelegate.receivedNotification(notificationId, title, message, payloadMap, true);
            }
        }

        /**
         * Lights and vibration are switched off before readIntentExtras so that ensureChannel
         * creates any new channel for local notifications without them and buildBuilder leaves out
         * DEFAULT_VIBRATE.
         */
        private LocalNotification(Context context, Intent intent)
		{
			super(context);
			this.intent = intent;
			this.enableLights = false;
			this.enableVibration = false;
			readIntentExtras();
		}

		/**
		 * Only notifications the center still lists as pending local pushes are processed; the
		 * finally block removes that entry whether showing succeeded, was skipped or threw, so
		 * each scheduled notification is handled at most once.
		 */
		@Override
		public void show() {
            MRGSNotificationCenter notificationCenter = MRGSNotificationCenter.getInstance();
		    if (notificationCenter.getLocalPush(notificationId) == null) {
		        return;
            }
            try {
                notifyDelegate();
                if (shouldShow(false)) {
                    ensureChannelGroup();
                    ensureChannel();
                    PushGroupingStorage storage = PushGroupingStorage.getInstance(context);
                    // The message is stored before hasGroup is checked, so the current
                    // notification already counts toward the group and appears in the group's
                    // message list.
                    storage.addMessage(groupId, notificationId, payloadMap, message);
                    if (storage.hasGroup(groupId)) {
                        // In the grouped case the notification is posted under the id storage
                        // reports for the group rather than its own id, and with the same tag
                        // every time, so each new message in the group replaces the posted one.
                        int uniqueId = storage.getLastId(groupId);
                        Notification groupNotification = buildGroupNotification();
                        // Both branches attach the delete intent, which tells
                        // MRGSDeleteNotificationReceiver the group id when the user dismisses the
                        // notification.
                        groupNotification.deleteIntent = createDeleteIntent();
                        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // The tag "mrgs.notification.local" is part of the system's key for a
                        // posted notification, so a local and a remote notification with the same
                        // id do not replace each other.
                        nm.notify("mrgs.notification.local", uniqueId, groupNotification);
                    } else {
                        Notification notification = buildNotification();
                        notification.deleteIntent = createDeleteIntent();
                        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        nm.notify("mrgs.notification.local", notificationId, notification);
                    }
                    MRGSMetrics.addMetric(-6, 1, 0, notificationId);
                    MRGSLog.d(logPrefix + " showNotification");

                } else {
                    MRGSLog.d(logPrefix + " App is active. Local push will not be shown.");
                }
            } catch (Exception e) {
		        MRGSLog.error(e);
		        // The exception is logged and rethrown, so the caller still sees it after the
		        // finally block has removed the pending entry.
		        throw e;
            } finally {
                notificationCenter.removeLocalPush(notificationId);
            }
        }

		/**
		 * With a counter view id the group is shown as one custom notification whose counter
		 * updateGroupCounter fills in; without one, it becomes an inbox list titled with the group
		 * title and message.
		 */
		private Notification buildGroupNotification() {
		    if (groupCounterId != 0) {
		        return buildNotification();
            }
            NotificationCompat.Builder builder = buildBuilder(groupTitle, groupMessage);
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder);

            int counter = 0;
            int index = 0;
            PushGroupingStorage storage = PushGroupingStorage.getInstance(context);
            List<String> msgs = storage.getMessages(groupId);
            // The first six stored messages, indexes 0 to 5, become inbox lines and the rest are
            // only counted; with 9 messages, 6 lines are shown and the summary reads "+3 more".
            for (String groupMessage : msgs) {
                if (index <= 5) {
                    inboxStyle.addLine(groupMessage);
                } else {
                    ++counter;
                }
                ++index;
            }
            if (counter > 0) {
                inboxStyle.setSummaryText("+" + counter + " more");
            }
            Notification notification = inboxStyle.build();
            // Auto-cancel is set on the built Notification as well, so tapping the group
            // notification removes it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            return notification;
        }

        /**
         * The numeric layout id comes straight from the extra; 0 means no layout, and the method
         * returns null so the standard layout is used.
         */
        private RemoteViews buildCustomViewFromId() {

            int buttonClickCustomView = intent.getIntExtra("MRGSNotificationCustomViewId", 0);
            if (buttonClickCustomView != 0) {
                RemoteViews contentView = new RemoteViews(context.getPackageName(), buttonClickCustomView);
                applyCustomImages(contentView);
                applyCustomTexts(contentView);
                updateGroupCounter(contentView);
                return contentView;
            }
            return null;
        }

        /**
         * Resolves the layout by resource name and returns null for an empty name or one that does
         * not resolve, so buildBuilder keeps the standard layout.
         */
        private RemoteViews buildCustomViewFromName() {

		    String layoutName = intent.getStringExtra("mrgs.notification.custom.view_id");
		    if (StringUtils.isEmpty(layoutName)) {
		        return null;
            }
            int viewId = ResourceHelper.getLayoutId(context, layoutName);
		    if (viewId == 0) {
		        return null;
            }

            RemoteViews contentView = new RemoteViews(context.getPackageName(), viewId);
            applyCustomImageMap(contentView);
            applyCustomTextMap(contentView);
            applyCustomTextStrings(contentView);
            updateGroupCounter(contentView);

            return contentView;
        }
        /**
         * Works only when a counter view id was given; the counter shows the stored message count
         * and is hidden for a single message, so 3 messages show "3" and 1 message shows nothing.
         */
        private void updateGroupCounter(RemoteViews contentView) {
            if (groupCounterId != 0) {
                PushGroupingStorage s = PushGroupingStorage.getInstance(context);
                List<String> groupMessages = s.getMessages(groupId);
                if (groupMessages.size() > 1) {
                    contentView.setTextViewText(groupCounterId, String.valueOf(groupMessages.size()));
                    contentView.setViewVisibility(groupCounterId, View.VISIBLE);
                } else {
                    contentView.setViewVisibility(groupCounterId, View.GONE);
                }
            }
        }

        /**
         * The JSON keys are numeric view ids written as strings and the values are integer
         * drawable ids, which is why the key is parsed with Integer.parseInt and the value cast to
         * Integer.
         */
        private void applyCustomImages(RemoteViews contentView) {
		    String customJson = intent.getStringExtra("MRGSNotificationCustomImage");
		    if (!TextUtils.isEmpty(customJson)) {
                MRGSMap map = MRGSJson.mapWithString(customJson);
                Iterator it = map.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    contentView.setImageViewResource(Integer.parseInt((String) entry.getKey()), (Integer) entry.getValue());
                }
            }
        }

        /**
         * Keys are view id names and values are image resource names, both resolved by name; an
         * entry where either name does not resolve is skipped and the rest are still applied.
         */
        private void applyCustomImageMap(RemoteViews contentView) {
		    String customJson = intent.getStringExtra("mrgs.notification.custom.image");
		    if (!StringUtils.isEmpty(customJson)) {
		        MRGSMap images = MRGSJson.mapWithString(customJson);
		        if (images != null && !images.isEmpty()) {
                    for (Map.Entry<Object, Object> entry : images.entrySet()) {
                        String imageId = (String) entry.getKey();
                        int imageViewId = ResourceHelper.getViewId(context, imageId);
                        if (imageViewId == 0) {
                            continue;
                        }
                        String image = (String) entry.getValue();
                        int resourceId = ResourceHelper.getImageResourceId(context, image);
                        if (resourceId == 0) {
                            continue;
                        }
                        contentView.setImageViewResource(imageViewId, resourceId);
                    }
                }
            }
        }

        /**
         * Keys are view id names resolved through ResourceHelper, and values are literal texts set
         * as they are.
         */
        private void applyCustomTextStrings(RemoteViews contentView) {
		    String customJson = intent.getStringExtra("mrgs.notification.custom.text_strings");
		    if (!StringUtils.isEmpty(customJson)) {
		        MRGSMap textMap = MRGSJson.mapWithString(customJson);
		        if (textMap != null && !textMap.isEmpty()) {
		            for (Map.Entry<Object, Object> pair : textMap.entrySet()) {
		                String textViewIdName = (String) pair.getKey();
		                int textViewId = ResourceHelper.getViewId(context, textViewIdName);
		                if (textViewId == 0) {
		                    break;
                        }

		                String text = (String) pair.getValue();
		                contentView.setTextViewText(textViewId, text);
                    }
                }
            }
        }

        /**
         * Two numeric-id extras are handled: in the first, each value is a string resource id
         * whose text is looked up; in the second, each value is the literal text. Both use the
         * parsed key as the view id.
         */
        private void applyCustomTexts(RemoteViews contentView) {
            String customJson = intent.getStringExtra("MRGSNotificationCustomText");
            if (!TextUtils.isEmpty(customJson)) {
                MRGSMap map = MRGSJson.mapWithString(customJson);
                Iterator it = map.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    String textId = (String) entry.getKey();
                    String value = context.getResources().getString((Integer) entry.getValue());
                    contentView.setTextViewText(Integer.parseInt(textId), value);
                }
            }
            customJson = intent.getStringExtra("MRGSNotificationCustomTextStrings");
            if (!TextUtils.isEmpty(customJson)) {
                MRGSMap map = MRGSJson.mapWithString(customJson);
                Iterator it = map.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    String textId = (String) entry.getKey();
                    String value = (String) entry.getValue();
                    contentView.setTextViewText(Integer.parseInt(textId), value);
                }
           }
        }

        /**
         * Keys are view id names and values are string resource names, resolved to ids and then to
         * the text from the app's resources.
         */
        private void applyCustomTextMap(RemoteViews contentView) {
		    String customJson = intent.getStringExtra("mrgs.notification.custom.text");
		    if (!StringUtils.isEmpty(customJson)) {
		        MRGSMap textMap = MRGSJson.mapWithString(customJson);
		        if (textMap != null && !textMap.isEmpty()) {
		            for (Map.Entry<Object, Object> pair : textMap.entrySet()) {
                        String textViewIdName = (String) pair.getKey();
                        int textViewId = ResourceHelper.getViewId(context, textViewIdName);
                        if (textViewId != 0) {
                            String resourceIdName = (String) pair.getValue();
                            int resourceId = ResourceHelper.getStringId(context, resourceIdName);
                            if (resourceId == 0) {
                                break;
                            }
                            contentView.setTextViewText(textViewId, context.getString(resourceId));
                        } else {
                            break;
                        }
                    }
                }
            }
        }

        /**
         * FLAG_CANCEL_CURRENT with the group id as request code replaces any earlier delete intent
         * for the same group, so the receiver always gets a freshly built intent carrying that
         * group id.
         */
        private PendingIntent createDeleteIntent() {
            Intent service  = new Intent(context, MRGSDeleteNotificationReceiver.class);
            service.setAction("games.my.mrgs.intent.action.DELETE_NOTIFICATION");
            service.putExtra("group_id", groupId);
            return PendingIntent.getBroadcast(context, groupId, service, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
    }

    /**
     * A notification parsed from a remote push map: the body JSON supplies text, channel, badge
     * and sound, and an optional encoded "params" payload supplies icons, vibration, visibility,
     * style, a custom layout and an expandable layout.
     */
    static private class RemotePushNotification extends BaseNotification {
        private static final String logPrefix = RemotePushNotification.class.getSimpleName() + ": ";
        private String developerPayload = null;
        private MRGSMap customNotification = null;

        /**
         * Lights are on, vibration keeps the base default unless the payload sets it; default
         * icons are loaded before parseParams so payload icons can override them.
         */
        RemotePushNotification(Context context, Map data) {
            super(context);

            this.enableLights = true;

            loadDefaultIcons();
            parseParams(data);
        }

        /**
         * The "ref" entry must hold a decimal integer; a missing or non-numeric value makes
         * Integer.parseInt throw from the constructor.
         */
        private void parseParams(Map data) {
            String idStr = (String) data.get("ref");
            notificationId = Integer.parseInt(idStr);

            String mapString = (String) data.get("");
            MRGSMap map =  MRGSJson.mapWithString(mapString);
            readPushFields(map);

            // The payload is stored decoded, so the click intent and delegate receive the decoded
            // text, and the decoded form is what applyPayloadOptions parses.
            developerPayload = (String) data.get("params");
            if (developerPayload != null) {
                developerPayload = PayloadHelper.decode(developerPayload);
                map = MRGSJson.mapWithString(developerPayload);
                applyPayloadOptions(map);
            }
        }

        /**
         * Icon names come from the notification center and are looked up under drawable first and
         * then under mipmap; a name found in neither gives 0, and buildBuilder then sets no small
         * icon and finds no large bitmap.
         */
        private void loadDefaultIcons() {
            Resources r = context.getResources();

            String smallIconPath = MRGSNotificationCenter.getInstance().getPushIcon();
            int smallIconId = r.getIdentifier(smallIconPath, "drawable", context.getPackageName());
            if (smallIconId == 0) {
                smallIconId = r.getIdentifier(smallIconPath, "mipmap", context.getPackageName());
            }
            smallIconRes = smallIconId;

            String largeIconPath = MRGSNotificationCenter.getInstance().getPushLargeIcon();
            int largeIconId = r.getIdentifier(largeIconPath, "drawable", context.getPackageName());
            if (largeIconId == 0) {
                largeIconId = r.getIdentifier(largeIconPath, "mipmap", context.getPackageName());
            }
            largeIconRes = largeIconId;
        }

        /**
         * Every option is applied only when present with the expected type, so a missing or
         * wrongly typed entry keeps the value set earlier; a null payload changes nothing.
         */
        private void applyPayloadOptions(MRGSMap payload) {
            if (payload == null) {
                return;
            }
            Resources r = context.getResources();

            Object smallIconValue = payload.valueForKey("icon");
            // Payload icon names are looked up only under drawable; a name that is not found sets
            // the icon id to 0, replacing the default loaded earlier.
            if(smallIconValue instanceof String && !smallIconValue.equals("")) {
                smallIconRes = r.getIdentifier((String) smallIconValue, "drawable", context.getPackageName());
            }

            Object largeIconValue = payload.valueForKey("largeIcon");
            if(largeIconValue instanceof String && !largeIconValue.equals("")) {
                largeIconRes = r.getIdentifier((String) largeIconValue, "drawable", context.getPackageName());
            }

            Object vibrate = payload.valueForKey("vibrate");
            if (vibrate instanceof Boolean) {
                enableVibration = (Boolean)vibrate;
            }
            Object visibilityValue = payload.valueForKey("visibility");
            if (visibilityValue instanceof Integer) {
                visibility = (Integer) visibilityValue;
            }
            customNotification = (MRGSMap) payload.get("custom_notification");
            // A non-null expandable map makes buildNotification use buildExpandedBuilder instead
            // of buildBuilder.
            extraParams = (MRGSMap) payload.get("expandable_notification");
            // Style chooses the expanded look in buildStyle: 2 is a big picture, 3 a decorated
            // custom view, and 1 or any other value big text; it is used only by the expandable
            // path.
            Object styleValue = payload.get("style", 1);
            if (styleValue instanceof Integer) {
                style = (Integer) styleValue;
            }
        }

        /**
         * An empty or non-string title falls back to the application label; a missing alert leaves
         * the message null, while missing channel entries get the same defaults that
         * BaseNotification starts with.
         */
        private void readPushFields(MRGSMap map) {

            Object aztag = map.valueForKey("title");
            if (aztag instanceof String && !aztag.equals("")) {
                title = (String) aztag;
            } else {
                title = AppInfo.getInstance().getApplicationLabel();
            }

            aztag = map.valueForKey("alert");
            message = aztag != null ? aztag.toString() : null;

            aztag = map.valueForKey("channelid");
            channelId = aztag != null ? aztag.toString() : "MRGS_DEFAULT_CHANNEL";

            aztag = map.valueForKey("channelname");
            channelName = aztag != null ? aztag.toString() : "Default";

            aztag = map.valueForKey("channelgroupid");
            channelGroupId = aztag != null ? aztag.toString() : "MRGS_DEFAULT_CHANNEL_GROUP";

            aztag = map.valueForKey("channelgroupname");
            channelGroupName = aztag != null ? aztag.toString() : "Default";

            aztag = map.valueForKey("badge");
            // Only an Integer badge is used; other types leave badgeNumber at 0, and buildBuilder
            // sets a number only above 0.
            if (aztag instanceof Integer) {
                badgeNumber = (Integer) aztag;
            }

            aztag = map.valueForKey("sound");
            sound = aztag != null ? aztag.toString() : null;
        }

        /**
         * Unlike the local version, no group id or local flag is added, and the request code is
         * the bare notification id.
         */
        @Override
        protected PendingIntent createContentIntent() {
            Intent appIntent = new Intent(context, MRGSGNotificationClickHandlerActivity.class);
            appIntent.putExtra("MRGSNotificationTitle", title);
            appIntent.putExtra("MRGSNotificationMessage", message);
            appIntent.putExtra("MRGSNotificationId", notificationId);
            if (developerPayload != null) {
                appIntent.putExtra("MRGSNotificationDeveloperPayload", developerPayload);
            }
            appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            return PendingIntent.getActivity(context, notificationId, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        /**
         * The payload is parsed as plain JSON first and again after decoding if that fails; with
         * no payload, no developer payload is set on the value object.
         */
        @Override
        protected MRGSPushNotification createPushNotification() {
            MRGSPushNotification notification = MRGSPushNotification.create(message, notificationId, new Date());
            notification.setTitle(title);
            notification.setIcon(ResourceHelper.resolveString(context, smallIconRes));
            notification.setLargeIcon(ResourceHelper.resolveString(context, largeIconRes));
            notification.setChannelId(channelId);
            notification.setChannelName(channelName);
            notification.setChannelGroupId(channelGroupId);
            notification.setChannelGroupName(channelGroupName);
            notification.setBadgeNumber(badgeNumber);
            notification.setSound(sound);
            notification.setVisibility(visibility);

            if (developerPayload != null) {
                MRGSMap mrgsMap = MRGSJson.mapWithString(developerPayload);
                if (mrgsMap == null) {
                    mrgsMap = MRGSJson.mapWithString(PayloadHelper.decode(developerPayload));
                }
                notification.setDeveloperPayload(mrgsMap);
            }
            return notification;
        }

        /**
         * The layout name comes from the payload's "custom_notification" map; null is returned
         * when there is no such map or the name does not resolve to a layout.
         */
        @Override
        protected RemoteViews createCustomView() {
            if (context == null || customNotification == null) {
                return null;
            }
            String layoutName = (String) customNotification.get("layout");
            int viewLayoutId = (ResourceHelper.getLayoutId(context, layoutName));
            if (viewLayoutId == 0) {
                return null;
            }
            RemoteViews contentView = new RemoteViews(context.getPackageName(), viewLayoutId);

            applyImages(contentView, customNotification);
            applyTexts(contentView, customNotification);

            return contentView;
        }

        /**
         * Entries under "images" map view id names to drawable names; an entry where either name
         * does not resolve is skipped.
         */
        private void applyImages(RemoteViews contentView, MRGSMap map) {
            Object imagesObject = map.get("images");
            if (imagesObject != null) {
                MRGSMap images = (MRGSMap) imagesObject;
                Set <Map.Entry<Object,Object>> entrySet = images.entrySet();
                for (Map.Entry<Object,Object> entry : entrySet) {
                    String imageId = (String) entry.getKey();
                    String image = (String) entry.getValue();

                    int imageViewId = ResourceHelper.getViewId(context, imageId);
                    int resourceId = ResourceHelper.getDrawableId(context, image);
                    if (imageViewId == 0 || resourceId == 0) {
                        continue;
                    }
                    contentView.setImageViewResource(imageViewId, resourceId);
                }
            }
        }

        /**
         * Entries under "texts" map view id names to texts; the placeholders "$TITLE$" and
         * "$MESSAGE$" are replaced with the parsed title and message, and any other value is shown
         * as given.
         */
        private void applyTexts(RemoteViews contentView, MRGSMap map) {
            Object textsObject = map.get("texts");
            if (textsObject != null) {
                MRGSMap texts = (MRGSMap) textsObject;
                Set <Map.Entry<Object,Object>> entrySet = texts.entrySet();
                for (Map.Entry<Object,Object> entry : entrySet) {
                    String textViewIdName = (String) entry.getKey();
                    String text = (String) entry.getValue();
                    int textViewId = ResourceHelper.getViewId(context, textViewIdName);
                    if (textViewId == 0) {
                        continue;
                    }
                    if (text.equals("$TITLE$")) {
                        contentView.setTextViewText(textViewId, title);
                    } else if (text.equals("$MESSAGE$")) {
                        contentView.setTextViewText(textViewId, message);
                    } else {
                        contentView.setTextViewText(textViewId, text);
                    }
                }
            }
        }

        /**
         * The delegate hears about every push first; the notification is then dropped when
         * shouldShow refuses it or notification permission is missing, and only after both checks
         * are the channel group and channel created.
         */
        @Override
        public void show()
        {
            deliverToDelegate();

            if (!shouldShow(true))
            {
                MRGSLog.d(logPrefix + " App is active. Server push will not be shown.");
                return ;
            }

            if (!PayloadHelper.isNotificationPermissionGranted(context)) {
                MRGSLog.d(logPrefix+" Skip showing notification, cause notification permission is not granted.");

                return ;
            }

            ensureChannelGroup();
            ensureChannel();

            Notification notification = buildNotification();

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            // Posted under the remote tag, so a later push with the same id replaces this one but
            // no local notification is affected.
            notificationManagerCompat.notify("mrgs.notification.remote", notificationId, notification);
        }

        /**
         * The delegate gets an empty map when there is no payload; a payload that cannot be read
         * is logged and the delegate is still called, with the map as left by the failed step.
         */
        protected void deliverToDelegate() {
            MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate = MRGSPushNotificationHandler.getDelegate();
            if (delegate != null) {
                MRGSLog.d(logPrefix + " has delegate");
                MRGSMap map = new MRGSMap();

                if (developerPayload != null) {
                    try {
                        map = MRGSJson.mapWithString(developerPayload);
                        if (map == null) {
                            map = MRGSJson.mapWithString(PayloadHelper.decode(developerPayload));
                        }
                        MRGSLog.d(map.asJsonString());
                    } catch (Exception e) {
                        MRGSLog.d(logPrefix + " can not decode developerPayload");
                    }
                }
                delegate.receivedNotification(notificationId, title, message, map, false);
            } else {
                MRGSLog.d(logPrefix + " delegate is null");
            }
        }
    }

    /**
     * Shared state and building steps; subclasses fill the fields in their constructors and supply
     * the click intent, the value object for the filter, and an optional custom view.
     */
    public static abstract class BaseNotification {

        protected int notificationId;
        protected String title;
        protected String message;

        /**
         * Channel defaults; a subclass that reads no channel values posts to this channel and
         * group.
         */
        protected String channelId = "MRGS_DEFAULT_CHANNEL";
        protected String channelName = "Default";

        protected String channelGroupId = "MRGS_DEFAULT_CHANNEL_GROUP";
        protected String channelGroupName = "Default";

        protected int badgeNumber = 0;
        protected String sound = null;

        /**
         * Channel settings are read only when ensureChannel creates a new channel, while
         * enableVibration also controls DEFAULT_VIBRATE on each build.
         */
        protected boolean enableLights = true;
        protected boolean enableVibration = true;
        protected int visibility = MRGSPushNotification.VISIBILITY_NO_OVERRIDE;

        protected int smallIconRes = 0;
        protected int largeIconRes = 0;

        /**
         * When null, buildNotification uses the plain builder; when set, its "collapsed",
         * "expanded" and "big_picture" entries drive buildExpandedBuilder.
         */
        protected MRGSMap extraParams = null;
        protected int style = 1;
        protected Context context;

        protected abstract PendingIntent createContentIntent();
        protected abstract MRGSPushNotification createPushNotification();
        protected abstract RemoteViews createCustomView();

        public abstract void show();

        public int getId() {
            return notificationId;
        }

        private final static String logPrefix = "";

        private BaseNotification(Context context)
        {
            this.context = context;
        }

        /**
         * For the big-picture style the large icon is cleared in the expanded view so the picture
         * is shown alone; a null bitmap gives a big-picture style without a picture.
         */
        private NotificationCompat.Style buildStyle(int style, String str, Bitmap bitmap) {
            switch (style) {
                case 2:
                    NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();
                    if (bitmap != null) {
                        pictureStyle.bigPicture(bitmap).bigLargeIcon((Bitmap) null);
                    }
                    return pictureStyle;
                case 3:
                    return new NotificationCompat.DecoratedCustomViewStyle();
                case 1:
                default:
                    return new NotificationCompat.BigTextStyle().bigText(str);
            }
        }

        /**
         * Returns null for an empty or unresolved layout name. Otherwise it fills images from
         * "images" and writes the given title and message into the views named by "title_view" and
         * "text_view", skipping any name that does not resolve.
         */
        private RemoteViews buildRemoteViews(String layoutName, MRGSMap data, String defaultTitle, String defaultMessage) {
            if (StringUtils.isEmpty(layoutName)) {
                return null;
            }

            int viewLayoutId = (ResourceHelper.getLayoutId(this.context, layoutName));
            if (viewLayoutId == 0) {
                return null;
            }

            RemoteViews contentView = new RemoteViews(this.context.getPackageName(), viewLayoutId);
            MRGSMap images = (MRGSMap) data.get("images");
            if (images != null && !images.isEmpty()) {
                for (Map.Entry<Object, Object> pair : images.entrySet()) {
                    String imageId = (String) pair.getKey();
                    String image = (String) pair.getValue();

                    int imageViewId = ResourceHelper.getViewId(this.context, imageId);
                    int resourceId = ResourceHelper.getDrawableId(this.context, image);
                    if (imageViewId == 0 || resourceId == 0) {
                        continue;
                    }
                    contentView.setImageViewResource(imageViewId, resourceId);
                }
            }
            String titleId = (String) data.get("title_view");
            if (StringUtils.isNotEmpty(titleId)) {
                int titleViewId = ResourceHelper.getViewId(this.context, titleId);
                if (titleViewId != 0) {
                    contentView.setTextViewText(titleViewId, defaultTitle);
                }
            }
            String messageId = (String) data.get("text_view");
            if (StringUtils.isNotEmpty(messageId)) {
                int messageViewId = ResourceHelper.getViewId(this.context, messageId);
                if (messageViewId != 0) {
                    contentView.setTextViewText(messageViewId, defaultMessage);
                }
            }
            return contentView;
        }

        /**
         * A registered filter decides alone and is handed a freshly built value object; without
         * one, the notification is shown only while the app is not active.
         */
        protected final boolean shouldShow(boolean isInternal)
        {
            MRGSNotificationCenter notificationCenter = MRGSNotificationCenter.getInstance();
            MRGSPushNotificationHandler.NotificationFilter filter = notificationCenter.getOnShouldShowListener();
            if (filter != null) {
                return filter.filter(createPushNotification(), isInternal);
            }

            return !MRGService.getInstance().isAppActive();
        }

		/**
		 * The group is created only if missing, so the name given for an existing group id is not
		 * applied again.
		 */
		protected final void ensureChannelGroup() {
            MRGSNotificationCenter notificationCenter = MRGSNotificationCenter.getInstance();
            if (!notificationCenter.isNotificationGroupExists(this.context, this.channelGroupId)) {
                MRGSNotificationChannelGroup group =
                        new MRGSNotificationChannelGroup(channelGroupId, channelGroupName);
                notificationCenter.createNotificationChannelGroup(context, group);
                MRGSLog.d(logPrefix + " notification group created: " + channelGroupId);
            } else {
                MRGSLog.d(logPrefix + " notification group exists: " + channelGroupId);
            }
        }

        /**
         * Lights, vibration, sound and group are set only when the channel is first created; for
         * an existing channel id these fields are not applied to the channel.
         */
        protected final void ensureChannel()
        {
            MRGSNotificationCenter notificationCenter = MRGSNotificationCenter.getInstance();
            if (!notificationCenter.isNotificationChannelExists(context, this.channelId))
            {
                MRGSNotificationChannel channel =
                		new MRGSNotificationChannel(channelId, channelName);
                channel.setGroup(channelGroupId);
                channel.enableLights(enableLights);
                channel.enableVibration(enableVibration);

                if (!StringUtils.isEmpty(sound)) {
                    channel.setSound(sound);
                }
                notificationCenter.createNotificationChannel(context, channel);
                MRGSLog.d(logPrefix+" notification channel created: " + channelId);
            } else {
                MRGSLog.d(logPrefix+" notification channel exists: " + channelId);
            }

        }

        /**
         * Unlike buildBuilder, this path does not call createCustomView and sets no public
         * version, so custom layouts come only from the "collapsed" and "expanded" entries.
         */
        protected final NotificationCompat.Builder buildExpandedBuilder(String contentTitle, String contentText, MRGSMap extraParams) {

            NotificationCompat.Builder builder = new NotificationCompat.Builder (context, channelId);
            builder
                    .setContentTitle(contentTitle)
                    .setTicker(contentTitle)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(createContentIntent())
                    .setAutoCancel(true);
            if (smallIconRes != 0)
                builder.setSmallIcon(smallIconRes);
            // With largeIconRes 0 or an id that is not a bitmap, decodeResource gives null and no
            // large icon is set.
            Bitmap largeBitmap = BitmapFactory.decodeResource(context.getResources(), largeIconRes);

            if (largeBitmap != null)
                builder.setLargeIcon(largeBitmap);
            if (badgeNumber > 0) {
                builder.setNumber(badgeNumber);
            }

            int defaults = enableVibration ? Notification.DEFAULT_VIBRATE : 0;

            applyVisibility(builder, visibility);

            if (sound == null || sound.equals("default")) {
                defaults |= Notification.DEFAULT_SOUND;
            } else {
                builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound));
            }
            builder.setDefaults(defaults);

            // With collapsed message "A" and expanded message "B", the collapsed view shows "A",
            // and the expanded view, the content text and the big-text style all show "B".
            MRGSMap collapsedView = (MRGSMap) extraParams.get("collapsed");
            MRGSMap expandedView = (MRGSMap) extraParams.get("expanded");

            // a non-empty view message replaces the content text from here on
            if (collapsedView != null) {
                String overviewMessage = (String) collapsedView.get("message");
                if (StringUtils.isNotEmpty(overviewMessage)) {
                    contentText = overviewMessage;
                }
                RemoteViews contentView = buildRemoteViews((String) collapsedView.get("layout"), collapsedView, contentTitle, contentText);
                if (contentView != null)
                    builder.setCustomContentView(contentView);
            }

            if (expandedView != null) {
                String detailsMessage = (String) expandedView.get("message");
                if (StringUtils.isNotEmpty(detailsMessage)) {
                    contentText = detailsMessage;
                }
                RemoteViews contentView = buildRemoteViews((String) expandedView.get("layout"), expandedView, contentTitle, contentText);
                if (contentView != null)
                    builder.setCustomBigContentView(contentView);
            }

            builder.setContentText(contentText);

            Bitmap picture = null;
            // The big picture is looked up by drawable name and is decoded only if it resolves;
            // otherwise buildStyle gets a null bitmap.
            String bigPicture = (String) extraParams.get("big_picture");
            if (StringUtils.isNotEmpty(bigPicture)) {
                int pictureRes = ResourceHelper.getDrawableId(context, bigPicture);
                if (pictureRes != 0)
                    picture = BitmapFactory.decodeResource(context.getResources(), pictureRes);
            }
            builder.setStyle(buildStyle(style, contentText, picture));

            return builder;
        }

        /**
         * Chooses the builder by extraParams and returns the built result.
         */
        protected final Notification buildNotification() {
            Notification notification = extraParams == null
                    ? buildBuilder(title, message).build()
                    : buildExpandedBuilder(title, message, extraParams).build();
            return notification;
        }

        /**
         * Used for single notifications and, with the group title and message, for the inbox group
         * notification; the content and expanded text both show the message.
         */
        protected final NotificationCompat.Builder buildBuilder(String title, String message) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder (context, channelId);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            builder
                    .setContentTitle(title)
                    .setContentText(message)
                    .setTicker(title)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(createContentIntent())
                    .setAutoCancel(true)
                    .setStyle(style.bigText(message));
            if (smallIconRes != 0)
                builder.setSmallIcon(smallIconRes);
            Bitmap b = BitmapFactory.decodeResource(context.getResources(), largeIconRes);

            if (b != null)
                builder.setLargeIcon(b);
            if (badgeNumber > 0) {
                builder.setNumber(badgeNumber);
            }

            int defaults = enableVibration ? Notification.DEFAULT_VIBRATE : 0;

            applyVisibility(builder, visibility);
            if (sound == null || sound.equals("default")) {
                defaults |= Notification.DEFAULT_SOUND;
            } else {
                String pkg = context.getPackageName();
                builder.setSound(Uri.parse("android.resource://" + pkg + "/raw/" + sound));
            }
            builder.setDefaults(defaults);
            // The same custom view is used for both the collapsed and expanded layouts; apply
            // inflates it here in the app's own process with no parent, and the inflated view is
            // not kept.
            RemoteViews contentView = createCustomView();
            if (contentView != null) {
                contentView.apply(context, null);
                builder.setCustomContentView(contentView);
                builder.setCustomBigContentView(contentView);
            }
            // Must run last, because the public version is built from the builder's state at this
            // point.
            applyTimestamp(builder, visibility);

            return builder;
        }

        // public notifications get their own build as the public version
        private void applyTimestamp(NotificationCompat.Builder builder, int visibility) {
            // Only VISIBILITY_PUBLIC gets a public version; private, secret and unset visibility
            // leave none.
            if (visibility == Notification.VISIBILITY_PUBLIC) {
                builder.setPublicVersion(builder.build());
            }
        }

        private void applyVisibility(NotificationCompat.Builder builder, int visibility) {
            // VISIBILITY_NO_OVERRIDE leaves the builder at its own default visibility.
            if (visibility == MRGSPushNotification.VISIBILITY_NO_OVERRIDE) {
                return;
            }
            builder.setVisibility(visibility);
        }
    }
}
