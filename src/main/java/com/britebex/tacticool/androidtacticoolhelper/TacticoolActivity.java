/*
 * Hosts the Unity player and bridges three pieces of native state to Unity script objects: a
 * graphics-quality result held by VkQualityHelper, the device advertising ID, and the type of the
 * notification that opened the app. Values that arrive before Unity registers a receiver are
 * cached in fields. They are replayed when SetAdvertisingIdCallback or SetNotificationHandler is
 * called, so the value is delivered whichever comes first. onCreate prepares the window and
 * VkQualityHelper before super.onCreate, then starts the ID lookup and inspects the launch intent.
 * onNewIntent repeats the notification check for every later intent.
 */
package com.britebex.tacticool.androidtacticoolhelper;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.android.unityengine.UnityPIayerNativeActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.unity3d.player.UnityPlayerForActivityOrService;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;

import java.io.IOException;

public class TacticoolActivity extends UnityPlayerActivity
{
    /**
     * Returns the inherited player field as it stands; onCreate destroys and clears any existing
     * player before super.onCreate runs.
     */
    public UnityPlayer GetUnityPlayer()
            {
                    return this.mUnityPlayer;
        }

    // Fields
        protected String mNotificationHandlerObject = null;
    protected String mNotificationHandlerMethod = null;
    protected String mNotification = null;
    /**
     * Receiver game object and method names set by SetAdvertisingIdCallback, plus the last
     * non-null ID, kept so that a registration made after the lookup still receives it.
     */
    private String _advertisingIdCallbackObject = null;
    private String _advertisingIdCallbackMethod = null;
    private String _advertisingId = null;
    /**
     * Opaque string held for callers; it is only set and read through SetLogData and GetLogData.
     */
    private String _logData = "";
    private final VkQualityHelper vkQuality = new VkQualityHelper();

    // Methods
    public String GetGraphicsApiOverride() {
        return this.vkQuality.getGraphicsApiOverride();
    }

        public boolean IsVkQualityFallback() {
        return this.vkQuality.isStartupFallback();
    }

        public String GetVkQualityResult() {
        return this.vkQuality.getVkQualityResult();
    }

        /**
         * Ignores null, so only a finished lookup changes the cache. The ID goes to Unity only
         * when both receiver names are set; otherwise it waits for SetAdvertisingIdCallback.
         */
        public void OnGetAdvertisingId(final String paramString)
    {
        if (paramString != null)
        {
            this._advertisingId = paramString;
            if ((this._advertisingIdCallbackObject != null) && (this._advertisingIdCallbackMethod != null))
                UnityPlayer.UnitySendMessage(this._advertisingIdCallbackObject, this._advertisingIdCallbackMethod, paramString);
        }
    }

    public void SetAdvertisingIdCallback(final String paramString1, final String paramString2)
    {
        this._advertisingIdCallbackObject = paramString1;
        this._advertisingIdCallbackMethod = paramString2;
        // Replays the cached ID. If the background lookup already finished, the ID is delivered
        // now; if not, the null cache is ignored and onPostExecute delivers it later.
        this.OnGetAdvertisingId(this._advertisingId);
    }

    public String GetLogData()
    {
        return this._logData;
    }

    public void SetLogData(String logData) {
        this._logData = logData;
    }

    public void SetNotificationHandler(String handlerObject, String handlerMethod)
    {
        this.mNotificationHandlerObject = handlerObject;
        this.mNotificationHandlerMethod = handlerMethod;
        // Replays a notification captured before any handler existed, such as one from the launch
        // intent checked in onCreate.
        if (this.mNotification != null)
            this.onNotification(this.mNotification);
    }

    protected void onCreate(Bundle b)
    {
            UnityPIayerNativeActivity.Init(this);
            UnityPlayerForActivityOrService.SynchronizationTimeout.setTimeoutForAll(500);
            this.vkQuality.check(this);
            // requestWindowFeature has to be called before any content is added to the window, so
            // it stays ahead of super.onCreate.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        // On API 28 and later, the window's attributes take the short-edges cutout mode and are
        // then written back with setAttributes, so that the window applies the change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Window window = this.getWindow();
            android.view.WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(layoutParams);
        }

        if (this.mUnityPlayer != null) {
            this.mUnityPlayer.destroy();
            this.mUnityPlayer = null;
        }

        super.onCreate(b);
        // The advertising ID lookup runs off the main thread; its result comes back through
        // onPostExecute to OnGetAdvertisingId.
        new GetGAIDTask().execute();
        // Checks the launch intent so that a notification which started the activity is cached in
        // mNotification before Unity registers a handler.
        this.onNotification(this.getIntent());
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Forwarding needs both a sender value and a message ID, with the server key tried when
        // the primary ID key is absent. The intent is then handed to MessageForwardingService with
        // the RECEIVE action and the original extras and data.
        Bundle extras = intent.getExtras();
        if (extras != null) {

            String senderId = extras.getString(EXTRA_FROM);
            String messageId = extras.getString(EXTRA_MESSAGE_ID_KEY);
            if (messageId == null) {
                messageId = extras.getString(EXTRA_MESSAGE_ID_KEY_SERVER);
            }

            if ((senderId != null) && (messageId != null)) {

                // Forward the message intent to the Firebase messaging service.
                Intent forwardIntent = new Intent(this, MessageForwardingService.class);
                forwardIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
                forwardIntent.putExtras(intent);
                forwardIntent.setData(intent.getData());
                MessageForwardingService.enqueueWork(this, forwardIntent);
            }
        }

        // Every new intent, whether forwarded or not, is also checked for a notification-open
        // action.
        this.onNotification(intent);
    }

    /**
     * Only intents whose action equals NOTIFICATION_OPEN count; the value taken is the "type"
     * extra, which may be null.
     */
    protected void onNotification(Intent intent) {
        String action = intent.getAction();
        if (NOTIFICATION_OPEN.equals(action)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                this.onNotification(extras.getString("type"));
            }
        }
    }

    /**
     * Always overwrites the cache, even with null, and sends it at once if a handler is
     * registered; otherwise SetNotificationHandler delivers it later.
     */
    protected void onNotification(String notification) {
        this.mNotification = notification;
        if ((this.mNotificationHandlerObject != null) && (this.mNotificationHandlerMethod != null)) {
            UnityPlayer.UnitySendMessage(this.mNotificationHandlerObject, this.mNotificationHandlerMethod, this.mNotification);
        }
    }

    /**
     * Results of activities started from this one (the SDK's account chooser among them) go on to
     * the listeners that MRGService registers.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ((MRGServiceImpl) MRGService.getInstance()).dispatchActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Runs on every pause, after the superclass has paused.
     */
    protected void onPause() {
        super.onPause();
        VkQualityHelper.confirmStartup(this);
    }

    protected String updateUnityCommandLineArguments(String cmdLine) {
        return this.vkQuality.applyToCommandLine(cmdLine);
    }

    public class GetGAIDTask extends AsyncTask<String, Integer, String> {

        /**
         * Returns the ID only when the lookup succeeds and limit-ad-tracking is off. A caught
         * exception, a null info or limited tracking all fall through to the empty-string result.
         */
        protected String doInBackground(String... strings) {

            try {
                final AdvertisingIdClient.Info IdInfo = AdvertisingIdClient.getAdvertisingIdInfo(TacticoolActivity.this.getApplicationContext());

                if ( IdInfo != null ) {
                    boolean Enabled = ! IdInfo.isLimitAdTrackingEnabled();

                    if ( Enabled == true ) {
                        return IdInfo.getId();
                    }
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException exception) {
                exception.printStackTrace();
            } catch (GooglePlayServicesRepairableException exception) {
                exception.printStackTrace();
            }
            return "";
        }

        /**
         * Runs on the main thread. The result is non-null, including the fallback, so
         * OnGetAdvertisingId always caches it and sends it if a receiver is set.
         */
        protected void onPostExecute(String s) {
            TacticoolActivity.this.OnGetAdvertisingId(s);
        }
    }

    private static final String EXTRA_FROM = "from";
    private static final String NOTIFICATION_OPEN = "notification.open";
    private static final String EXTRA_MESSAGE_ID_KEY = "google.message_id";
    private static final String EXTRA_MESSAGE_ID_KEY_SERVER = "message_id";

}
