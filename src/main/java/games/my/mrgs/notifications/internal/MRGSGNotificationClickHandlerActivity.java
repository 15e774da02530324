/*
 * Handles a tap on a notification in two phases. processIntent runs on creation and on every new
 * intent. It copies the stored ids and payloads of any local notification group, removes that
 * group, and brings the app's launcher activity forward. handleClick runs later from onStop. It
 * reads title, message, ids and the encoded developer payload from the same intent, reports a
 * group click to the local group delegate, reports remote clicks to the server and hands their
 * payload to the SDK's modules, and passes the click to the local or push delegate before finishing.
 * groupIds and groupPayloads carry state between the two phases, so processIntent must run before
 * onStop for a group click to be reported.
 */
package games.my.mrgs.notifications.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.utils.MRGSJson;
import helpers.PayloadHelper;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({"Registered"})
public class MRGSGNotificationClickHandlerActivity extends Activity {

    // Copies of the ids and payloads stored for the tapped group, taken in processIntent just
    // before the group is removed; they stay null when no intent carried a positive group id.
    private List groupIds;
    private List groupPayloads;

    // Runs from onStop, after the launcher activity has been started, so delegates are called once
    // that activity has replaced this one. With no extras it does nothing and does not call
    // finish.
    private void handleClick() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String title = bundle.getString("MRGSNotificationTitle");
            String message = bundle.getString("MRGSNotificationMessage");
            // getInt returns 0 for a missing key, so an intent without a group id fails the
            // groupId > 0 check below.
            int notifyId = bundle.getInt("MRGSNotificationId");
            int groupId = bundle.getInt("MRGSNotificationGroupId");

            MRGSMap payload = new MRGSMap();
            String groupPayload = bundle.getString("MRGSNotificationDeveloperPayload");
            // Without an encoded payload the delegate receives an empty map rather than null.
            if (groupPayload != null) {
                payload = MRGSJson.mapWithString(PayloadHelper.decode(groupPayload));
            }

            boolean isLocalNotification = bundle.getBoolean("MRGSNotificationIsLocal", false);

            MRGSLog.vp("title = " + title);
            MRGSLog.vp("msg = " + message);
            MRGSLog.vp("notifyId = " + notifyId);

            // Clicked local group notification
            MRGSNotificationCenter center = MRGSNotificationCenter.getInstance();
            if (groupId > 0) {
                // A group whose stored id list was empty is not reported to the group delegate.
                if (groupIds != null && groupIds.size() > 0) {
                    if (center.getLocalGroupDelegate() != null) {
                        center.getLocalGroupDelegate().clickOnNotificationGroup(groupId, groupIds, groupPayloads, true);
                    }
                }
            }

            MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate = null;
            if (isLocalNotification) {
                delegate = center.getLocalDelegate();
            } else {
                delegate = MRGSPushNotificationHandler.getDelegate();
            }

            // Only clicks on remote notifications are reported to the server by id, and handed to
            // the modules (a support push opens the support widget).
            if (!isLocalNotification) {
                NotificationPrefs.sendClickNotification(notifyId);
                ((MRGServiceImpl) MRGService.getInstance()).onNotificationClicked(payload);
            }

            if (delegate != null) {
                delegate.clickOnNotification(notifyId, title, message, payload, isLocalNotification);
            }

            finish();
        }
    }

    private void processIntent(final Intent intent) {
        // Replacing the activity's intent makes handleClick in onStop read the latest tap's
        // extras, not the first one's.
        setIntent(intent);

        MRGSLog.d("MRGSGCMActivity processIntent");

        Bundle b = intent.getExtras();
        if (b != null) {
            int groupId = b.getInt("MRGSNotificationGroupId");
            if (groupId > 0) {
                groupIds = new ArrayList(PushGroupingStorage.getInstance(this.getApplicationContext()).getIds(groupId));
                groupPayloads = new ArrayList(PushGroupingStorage.getInstance(this.getApplicationContext()).getPayloads(groupId));
                // The group is removed only after both lists are copied, so the copies stay usable
                // and a repeated tap on the same group finds nothing stored.
                PushGroupingStorage.getInstance(this.getApplicationContext()).removeGroup(groupId);
            }
        }

        String pkg = getPackageName();
        PackageManager pm = getPackageManager();
        if (pm != null) {
            Intent launchIntent = pm.getLaunchIntentForPackage(pkg);
            if (launchIntent != null) {
                // CLEAR_TOP together with SINGLE_TOP reuses an existing launcher activity instance
                // instead of stacking a new one on top.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityLogged(this, launchIntent);
            }
        }
    }

    // Logs the call before starting the activity; a null intent is ignored
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialized before processIntent touches LifecycleMonitor or handleClick uses
        // the notification center.
        MRGServiceImpl.setAppContext(this);
        MRGSLog.d("MRGSGCMActivity onCreate");
        Intent intent = getIntent();
        processIntent(intent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MRGSLog.d("MRGSGCMActivity onNewIntent");
        processIntent(intent);
    }

    @Override
    protected void onStop(){
        super.onStop();
        MRGSLog.d("MRGSGCMActivity onStop");
        // Every stop triggers handleClick, and since it ends with finish(), one instance normally
        // handles a single click.
        handleClick();
    }
}
