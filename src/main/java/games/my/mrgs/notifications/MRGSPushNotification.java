/*
 * Models one push notification and converts it to and from JSON. The static create overloads build
 * an instance either from a message, id and time, taking default icons from the shared
 * MRGSNotificationCenter, or from a JSON payload keyed by the KEY_ constants. getJson writes those
 * same keys and create(String) reads them back, with the Date rebuilt from the timestamp. Setters
 * that take a resource name and a Context resolve it to an Android resource id through
 * ResourceHelper before storing it in the custom view maps.
 */
package games.my.mrgs.notifications;

import android.content.Context;

import resources.ResourceHelper;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;

import java.util.Date;

import storage.StringUtils;

/**
 * Push notification data.
 */
public final class MRGSPushNotification {

    /**
     * Keys shared by getJson and create(String); renaming one changes the JSON format in both
     * directions.
     */
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_SOUND = "sound";
    public static final String KEY_ID = "id";
    public static final String KEY_UNIX_TIME_STAMP = "unixTimeStamp";
    public static final String KEY_BADGE_NUMBER = "badgeNumber";
    public static final String KEY_VISIBILITY = "visibility";
    public static final String KEY_CUSTOM_VIEW = "custom_view";
    public static final String KEY_CUSTOM_GROUP_COUNTER = "custom_group_counter";
    public static final String KEY_CUSTOM_TEXT = "custom_text";
    public static final String KEY_CUSTOM_TEXT_STRINGS = "custom_text_strings";
    public static final String KEY_CUSTOM_IMAGE = "custom_image";
    public static final String KEY_ICON = "icon";
    public static final String KEY_TITLE = "title";
    public static final String KEY_GROUP_ID = "groupId";
    public static final String KEY_GROUP_MESSAGE = "groupMessage";
    public static final String KEY_GROUP_TITLE = "groupTitle";
    public static final String KEY_LARGE_ICON = "largeIcon";
    public static final String KEY_DEVELOPER_PAYLOAD = "developer_payload";
    public static final String KEY_CHANNEL_ID = "channel_id";
    public static final String KEY_CHANNEL_NAME = "channel_name";
    public static final String KEY_CHANNEL_GROUP_ID = "channel_group_id";
    public static final String KEY_CHANNEL_GROUP_NAME = "channel_group_name";

    /**
     * The values 0, 1 and -1 match Android's Notification.VISIBILITY_PRIVATE, VISIBILITY_PUBLIC
     * and VISIBILITY_SECRET.
     */
    public static final int VISIBILITY_NO_OVERRIDE = -1000;
    public static final int VISIBILITY_PRIVATE = 0;
    public static final int VISIBILITY_PUBLIC = 1;
    public static final int VISIBILITY_SECRET = -1;

    private String mMessage = null;
    private String mSound = null;
    private int mId = 0;
    /**
     * mDate and mUnixTimeStamp are kept in step only by the create methods; setDate and
     * setUnixTimeStamp each change one of them, so the two can disagree.
     */
    private Date mDate = null;
    private long mUnixTimeStamp = 0;
    private int mBadgeNumber = 0;
    /**
     * Defaults to private; create(String) keeps this default when the payload has no visibility
     * key.
     */
    private int mVisibility = VISIBILITY_PRIVATE;

    private String mIcon = null;
    private String mLargeIcon = null;

    private int mGroupId = 0;
    private String mGroupMessage = null;
    private String mGroupTitle = null;
    private String mTitle = null;

    private MRGSMap mDeveloperPayload = null;
    private String mChannelId = null;
    private String mChannelName = null;
    private String mChannelGroupId = null;
    private String mChannelGroupName = null;

    /**
     * Android resource ids, either resolved by ResourceHelper or set directly; they stay 0 until
     * set.
     */
    private int mCustomViewId = 0;
    private int mCustomGroupCounterId = 0;
    /**
     * These map a view id to a string resource id, a literal string and a drawable id
     * respectively; each starts empty rather than null, so the setters can put into them at once.
     */
    private MRGSMap mCustomText = new MRGSMap();
    private MRGSMap mCustomTextStrings = new MRGSMap();
    private MRGSMap mCustomImage = new MRGSMap();

    public int getBadgeNumber() {
        return mBadgeNumber;
    }

    public String getChannelGroupId() {
        return mChannelGroupId;
    }

    public String getChannelGroupName() {
        return mChannelGroupName;
    }

    public String getChannelId() {
        return mChannelId;
    }

    public String getChannelName() {
        return mChannelName;
    }

    public int getCustomGroupCounterId() {
        return mCustomGroupCounterId;
    }

    /**
     * Returns the live map, so changes made through it alter this notification and what getJson
     * writes.
     */
    public MRGSMap getCustomImage() {
        return mCustomImage;
    }

    public MRGSMap getCustomText() {
        return mCustomText;
    }

    public MRGSMap getCustomTextStrings() {
        return mCustomTextStrings;
    }

    public int getCustomViewId() {
        return mCustomViewId;
    }

    /**
     * Only setDate and the create methods set this; getJson does not write it.
     */
    public Date getDate() {
        return mDate;
    }

    public MRGSMap getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public String getGroupMessage() {
        return mGroupMessage;
    }

    public String getGroupTitle() {
        return mGroupTitle;
    }

    public String getIcon() {
        return mIcon;
    }

    public int getId() {
        return mId;
    }

    /**
     * Builds the payload from every field except mDate, which create(String) rebuilds from the
     * timestamp; null fields are passed to the map as they are, and the three custom maps and the
     * developer payload are embedded as nested maps.
     */
    public String getJson() {
        MRGSMap object = new MRGSMap();
        object.addObject(KEY_MESSAGE, mMessage);
        object.addObject(KEY_SOUND, mSound);
        object.addObject(KEY_ID, mId);
        object.addObject(KEY_UNIX_TIME_STAMP, mUnixTimeStamp);
        object.addObject(KEY_BADGE_NUMBER, mBadgeNumber);
        object.addObject(KEY_VISIBILITY, mVisibility);
        object.addObject(KEY_ICON, mIcon);
        object.addObject(KEY_LARGE_ICON, mLargeIcon);
        object.addObject(KEY_GROUP_ID, mGroupId);
        object.addObject(KEY_GROUP_MESSAGE, mGroupMessage);
        object.addObject(KEY_GROUP_TITLE, mGroupTitle);
        object.addObject(KEY_TITLE, mTitle);
        object.addObject(KEY_CUSTOM_VIEW, mCustomViewId);
        object.addObject(KEY_CUSTOM_GROUP_COUNTER, mCustomGroupCounterId);
        object.addObject(KEY_CUSTOM_TEXT, mCustomText);
        object.addObject(KEY_CUSTOM_IMAGE, mCustomImage);
        object.addObject(KEY_CUSTOM_TEXT_STRINGS, mCustomTextStrings);
        object.addObject(KEY_DEVELOPER_PAYLOAD, mDeveloperPayload);
        object.addObject(KEY_CHANNEL_ID, mChannelId);
        object.addObject(KEY_CHANNEL_NAME, mChannelName);
        object.addObject(KEY_CHANNEL_GROUP_ID, mChannelGroupId);
        object.addObject(KEY_CHANNEL_GROUP_NAME, mChannelGroupName);

        // Serialises through MRGSJson, the same helper that create(String) parses with.
        return MRGSJson.stringWithMap(object);
    }

    public String getLargeIcon() {
        return mLargeIcon;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getSound() {
        return mSound;
    }

    public String getTitle() {
        return mTitle;
    }

    public long getUnixTimeStamp() {
        return mUnixTimeStamp;
    }

    public int getVisibility() {
        return mVisibility;
    }

    public void setBadgeNumber(final int badgeNumber) {
        this.mBadgeNumber = badgeNumber;
    }

    public void setChannelGroupId(final String channelGroupId) {
        this.mChannelGroupId = channelGroupId;
    }

    public void setChannelGroupName(final String channelGroupName) {
        this.mChannelGroupName = channelGroupName;
    }

    public void setChannelId(final String channelId) {
        this.mChannelId = channelId;
    }

    public void setChannelName(final String channelName) {
        this.mChannelName = channelName;
    }

    public void setCustomGroupCounterId(final int id) {
        mCustomGroupCounterId = id;
    }

    /**
     * Does nothing when the context is null or the name is empty; otherwise it stores whatever id
     * ResourceHelper returns, including 0, unlike setCustomViewByName, which keeps the old id when
     * the lookup yields 0.
     */
    public void setCustomGroupCounterName(final String name, final Context context) {
        if (context == null) {
            return;
        }

        if (StringUtils.isNotEmpty(name)) {
            final int id = ResourceHelper.getViewId(context, name);
            setCustomGroupCounterId(id);
        }
    }

    /**
     * Takes ids that are already resolved, so no Context is needed; setCustomViewImage fills the
     * same map by name.
     */
    public void setCustomImage(final int customImageId, final int drawableId) {
        mCustomImage.put(customImageId, drawableId);
    }

    public void setCustomText(final int customTextId, final int customTextStringId) {
        mCustomText.put(customTextId, customTextStringId);
    }

    public void setCustomTextString(final int customTextId, final String string) {
        mCustomTextStrings.put(customTextId, string);
    }

    /**
     * Skips the update when the layout lookup returns 0, so an unresolved name leaves any earlier
     * custom view in place.
     */
    public void setCustomViewByName(String name, final Context context) {
        if (context == null) {
            return;
        }

        if (StringUtils.isNotEmpty(name)) {
            int id = ResourceHelper.getLayoutId(context, name);
            if (id != 0) {
                setCustomViewResId(id);
            }

        }
    }

    /**
     * Both names must be non-empty. The image is looked up first as a drawable and, if that yields
     * 0, as a mipmap; the view id is stored even if its own lookup returns 0.
     */
    public void setCustomViewImage(final String imageViewId, final String imageDrawableName, final Context context) {
        if (context == null) {
            return;
        }
        if (StringUtils.isNotEmpty(imageViewId)
                && StringUtils.isNotEmpty(imageDrawableName)) {
            int id = ResourceHelper.getViewId(context, imageViewId);
            int drawableId = ResourceHelper.getDrawableId(context, imageDrawableName);

            if (drawableId == 0) {

                drawableId = ResourceHelper.getMipmapId(context, imageDrawableName);
            }

            mCustomImage.put(id, drawableId);
        }
    }

    public void setCustomViewResId(final int customViewResId) {
        this.mCustomViewId = customViewResId;
    }

    /**
     * String literal format
     *
     * @param customTextId   Literal resource id in string format
     * @param customTextName Resource identifier name in string format
     */
    public void setCustomViewText(final String customTextId, final String customTextName, final Context context) {
        if (context == null) {
            return;
        }

        // Stores a string resource id against the view id, whereas setCustomViewTextString stores
        // the literal text.
        if (StringUtils.isNotEmpty(customTextId)
                && StringUtils.isNotEmpty(customTextName)) {
            int id = ResourceHelper.getViewId(context, customTextId);
            int resId = ResourceHelper.getStringId(context, customTextName);

            mCustomText.put(id, resId);
        }
    }

    /**
     * Only the view id name must be non-empty; the string itself may be empty or null and is
     * stored as given.
     */
    public void setCustomViewTextString(final String customTextId, final String string, final Context context) {
        if (context == null) {
            return;
        }

        if (StringUtils.isNotEmpty(customTextId)) {
            int id = ResourceHelper.getViewId(context, customTextId);

            mCustomTextStrings.put(id, string);
        }
    }

    public void setDate(final Date date) {
        this.mDate = date;
    }

    public void setDeveloperPayload(final MRGSMap developerPayload) {
        this.mDeveloperPayload = developerPayload;
    }

    public void setGroupId(final int groupId) {
        this.mGroupId = groupId;
    }

    public void setGroupMessage(final String groupMessage) {
        this.mGroupMessage = groupMessage;
    }

    public void setGroupTitle(final String groupTitle) {
        this.mGroupTitle = groupTitle;
    }

    public void setIcon(final String icon) {
        this.mIcon = icon;
    }

    public void setId(final int id) {
        this.mId = id;
    }

    public void setLargeIcon(final String largeIcon) {
        this.mLargeIcon = largeIcon;
    }

    public void setMessage(final String message) {
        this.mMessage = message;
    }

    public void setSound(final String sound) {
        mSound = sound;
    }

    public void setTitle(final String title) {
        this.mTitle = title;
    }

    public void setUnixTimeStamp(final long unixTimeStamp) {
        mUnixTimeStamp = unixTimeStamp;
    }

    public void setVisibility(final int visibility) {
        this.mVisibility = visibility;
    }

    /**
     * Treats the long as milliseconds since the epoch, as Date(long) does, and delegates to the
     * Date overload; for example, 60000 becomes a Date one minute past the epoch.
     */
    public static MRGSPushNotification create(final String message,
                                              final int id,
                                              final long date) {
        return create(message, id, new Date(date));
    }

    public static MRGSPushNotification create(final String message,
                                              final int id,
                                              final Date date) {
        // The date must be non-null, because getTime is called on it below.
        final MRGSPushNotification notification = new MRGSPushNotification();

        notification.mMessage = message;
        notification.mId = id;
        notification.mDate = date;
        // Defaults are sound "default" and badge 0, and the timestamp is copied from the date so
        // that getJson carries the time.
        notification.mSound = "default";
        notification.mBadgeNumber = 0;
        notification.mUnixTimeStamp = date.getTime();
        // Icons come from the shared center, so calling this creates the PushNotificationsManager
        // if getInstance has not run yet.
        notification.mIcon = MRGSNotificationCenter.getInstance().getPushIcon();
        notification.mLargeIcon = MRGSNotificationCenter.getInstance().getPushLargeIcon();

        return notification;
    }

    /**
     * Parses the string with MRGSJson and fills the fields key by key.
     */
    public static MRGSPushNotification create(final String jsonPayload) {
        final MRGSMap userInfo = MRGSJson.mapWithString(jsonPayload);
        final MRGSPushNotification push = new MRGSPushNotification();
        if (userInfo.containsKey(KEY_TITLE)) {
            push.mTitle = userInfo.valueForKey(KEY_TITLE).toString();
        }
        // Message, id, sound, timestamp, badge and icon are read without a containsKey check,
        // unlike every other key, so the payload is expected to carry all six; id, badge and
        // timestamp go through toString and parsing, so a stored value of "42" or 42 both yield
        // 42.
        push.mMessage = userInfo.valueForKey(KEY_MESSAGE).toString();
        push.mId = Integer.parseInt(userInfo.valueForKey(KEY_ID).toString());
        push.mSound = userInfo.valueForKey(KEY_SOUND).toString();
        push.mUnixTimeStamp = Long.parseLong(userInfo.valueForKey(KEY_UNIX_TIME_STAMP).toString());
        // The Date is derived from the timestamp, so 1500 becomes a Date 1.5 seconds past the
        // epoch and the two fields agree.
        push.mDate = new Date(push.mUnixTimeStamp);
        push.mBadgeNumber = Integer.parseInt(userInfo.valueForKey(KEY_BADGE_NUMBER).toString());
        push.mIcon = userInfo.valueForKey(KEY_ICON).toString();
        if (userInfo.containsKey(KEY_VISIBILITY)) {
            // The (int) cast on an Object requires the stored value to be an Integer, unlike the
            // parsed fields above; the same holds for the group id, custom view and group counter.
            push.mVisibility = (int) userInfo.valueForKey(KEY_VISIBILITY);
        }
        if (userInfo.containsKey(KEY_LARGE_ICON)) {
            push.mLargeIcon = userInfo.valueForKey(KEY_LARGE_ICON).toString();
        } else {
            // Absent optional keys are set back to their field defaults explicitly, which matches
            // a freshly built object.
            push.mLargeIcon = null;
        }

        if (userInfo.containsKey(KEY_GROUP_ID)) {
            push.mGroupId = (Integer) userInfo.valueForKey(KEY_GROUP_ID);
        } else {
            push.mGroupId = 0;
        }
        if (userInfo.containsKey(KEY_GROUP_MESSAGE)) {
            push.mGroupMessage = userInfo.valueForKey(KEY_GROUP_MESSAGE).toString();
        } else {
            push.mGroupMessage = null;
        }
        if (userInfo.containsKey(KEY_GROUP_TITLE)) {
            push.mGroupTitle = userInfo.valueForKey(KEY_GROUP_TITLE).toString();
        } else {
            push.mGroupTitle = null;
        }

        if (userInfo.containsKey(KEY_CUSTOM_VIEW)) {
            push.mCustomViewId = (int) userInfo.valueForKey(KEY_CUSTOM_VIEW);
        } else {
            push.mCustomViewId = 0;
        }
        if (userInfo.containsKey(KEY_CUSTOM_TEXT)) {
            // When a custom map key is absent, the empty map from the field initialiser stays; the
            // developer payload and channel fields stay null.
            push.mCustomText = (MRGSMap) userInfo.valueForKey(KEY_CUSTOM_TEXT);
        }
        if (userInfo.containsKey(KEY_CUSTOM_IMAGE)) {
            push.mCustomImage = (MRGSMap) userInfo.valueForKey(KEY_CUSTOM_IMAGE);
        }
        if (userInfo.containsKey(KEY_CUSTOM_TEXT_STRINGS)) {
            push.mCustomTextStrings = (MRGSMap) userInfo.valueForKey(KEY_CUSTOM_TEXT_STRINGS);
        }

        if (userInfo.containsKey(KEY_DEVELOPER_PAYLOAD)) {
            push.mDeveloperPayload = (MRGSMap) userInfo.valueForKey(KEY_DEVELOPER_PAYLOAD);
        }

        if (userInfo.containsKey(KEY_CHANNEL_ID)) {
            // Cast directly to String, so a non-string value here throws ClassCastException
            // instead of being converted the way title or message are.
            push.mChannelId = (String) userInfo.valueForKey(KEY_CHANNEL_ID);
        }

        if (userInfo.containsKey(KEY_CHANNEL_NAME)) {
            push.mChannelName = (String) userInfo.valueForKey(KEY_CHANNEL_NAME);
        }

        if (userInfo.containsKey(KEY_CHANNEL_GROUP_ID)) {
            push.mChannelGroupId = (String) userInfo.valueForKey(KEY_CHANNEL_GROUP_ID);
        }

        if (userInfo.containsKey(KEY_CHANNEL_GROUP_NAME)) {
            push.mChannelGroupName = (String) userInfo.valueForKey(KEY_CHANNEL_GROUP_NAME);
        }

        if (userInfo.containsKey(KEY_CUSTOM_GROUP_COUNTER)) {
            push.mCustomGroupCounterId = (int) userInfo.valueForKey(KEY_CUSTOM_GROUP_COUNTER);
        }

        return push;
    }
}
