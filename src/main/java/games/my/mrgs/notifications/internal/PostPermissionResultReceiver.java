/*
 * ResultReceiver that takes PostPermissionActivity's answer on the main thread, records that the
 * prompt was shown, and passes the granted flag on to a permission listener.
 */
package games.my.mrgs.notifications.internal;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUtils;
import games.my.mrgs.notifications.MRGSNotificationPermissionListener;

public class PostPermissionResultReceiver extends ResultReceiver {

    private final MRGSNotificationPermissionListener permissionListener;

    public PostPermissionResultReceiver(MRGSNotificationPermissionListener permissionListener) {
        // The main-looper handler makes onReceiveResult, and so the listener, run on the main
        // thread.
        super(new Handler(Looper.getMainLooper()));
        this.permissionListener = permissionListener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        boolean isGrantShown = true;
        boolean isGranted = false;
        // Any result code other than RESULT_OK is reported as not granted, and resultData is left
        // unread.
        if (resultCode == Activity.RESULT_OK) {
            isGranted = resultData.getBoolean("mrgs_notifications_granted_key");
        }
        // Stored as true on every result, whether or not the permission was granted.
        MRGSUtils.putBoolean("post_notification_request_was_show", isGrantShown);
        MRGSLog.d("PostPermission result, is permission granted: " + isGranted);

        permissionListener.onGrandNotificationsResult(isGranted);
    }
}
