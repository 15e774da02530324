/*
 * Activity that asks the user for the POST_NOTIFICATIONS permission and returns the answer through
 * a ResultReceiver passed in its launch extras. start puts the receiver into the intent. onCreate
 * reads it back, taking it from saved state when the activity is recreated.
 * onRequestPermissionsResult sends a bundle holding the granted flag and finishes. Both the
 * receiver and the requested flag are saved across recreation, so a result produced after a
 * configuration change still reaches the caller.
 */
package games.my.mrgs.notifications.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.core.app.ActivityCompat;

import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUtils;

public class PostPermissionActivity extends Activity {

    private boolean permissionRequested = false;
    private ResultReceiver resultReceiver;
    /**
     * Set only once a result for request code 1005 has been handled; it is read only by the log
     * line in onStop.
     */
    private boolean hasResult = false;

    /**
     * Finishes without sending anything to the receiver, so the caller gets no callback on these
     * paths. It also resets the stored requested-on-start flag to false if that flag was set.
     */
    private void finishWithLog(String message) {
        MRGSLog.d(message);
        boolean permissionWasRequested = MRGSUtils.getBoolean("games.my.mrgs.notifications.post_permission_was_requested_on_start", false);
        if (permissionWasRequested) {
            MRGSUtils.putBoolean("games.my.mrgs.notifications.post_permission_was_requested_on_start", false);
        }
        finish();
    }

    private void requestPostPermission() {
        permissionRequested = true;
        // Request code 1005 must match the check in onRequestPermissionsResult, or no result is
        // ever sent.
        String[] permissions = { "android.permission.POST_NOTIFICATIONS" };
        ActivityCompat.requestPermissions(
                this,
                permissions,
                1005
        );
    }

    public static void start(Context context, PostPermissionResultReceiver resultReceiver) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("post_notifications_result_receiver", resultReceiver);
        Intent intent = new Intent(context, PostPermissionActivity.class);
        intent.putExtras(bundle);
        // The receiver travels as a Parcelable extra under the same key that onCreate and
        // onSaveInstanceState use.
        safeStartActivity(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the intent, so a recreated activity keeps the same
        // receiver. It does not request the permission again if a request was already sent.
        Bundle data = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (data != null) {
            resultReceiver = data.getParcelable("post_notifications_result_receiver");
            if (resultReceiver == null) {
                finishWithLog("Post permission activity can,t send results, result receiver is null");
                return;
            }
            if (savedInstanceState != null && savedInstanceState.getBoolean("post_notifications_permission_requested", false)) {
                permissionRequested = true;
            } else {
                requestPostPermission();
            }
        } else {
            finishWithLog("Post permission activity can,t send results, data is null");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1005) {
            // An empty grantResults array, which Android returns when the request is interrupted,
            // counts as not granted.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            Bundle bundle = new Bundle();
            bundle.putBoolean("mrgs_notifications_granted_key", granted);
            if (resultReceiver != null) {
                // The result code is always RESULT_OK here, and the answer is carried by the
                // boolean under mrgs_notifications_granted_key.
                resultReceiver.send(Activity.RESULT_OK, bundle);
            }
            hasResult = true;
        }
        // Finishes for any request code, so the activity never stays open after a permission
        // result.
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved next to the requested flag, because on recreation onCreate reads both from saved
        // state instead of from the intent.
        outState.putParcelable("post_notifications_result_receiver", resultReceiver);
        outState.putBoolean("post_notifications_permission_requested", permissionRequested);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MRGSLog.d("PostPermission was requested: " + permissionRequested + ", has result: " + hasResult);
    }

    /**
     * Logs the call and then starts the intent. A null intent returns quietly and starts nothing.
     */
    public static void safeStartActivity(Context destinationActivity, Intent launchIntent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if(launchIntent == null) {
            return;
        }
        destinationActivity.startActivity(launchIntent);
    }
}
