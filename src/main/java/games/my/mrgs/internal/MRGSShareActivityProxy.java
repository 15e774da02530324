/*
 * Starts a system share chooser on the caller's behalf and sends the chooser's result code back
 * through a ResultReceiver passed in the launching intent. onCreate reads a "data" bundle holding
 * the share options and the receiver. It builds the share intent and attaches a broadcast
 * IntentSender so the chosen target is reported separately, then launches the chooser under
 * request code 4342. onActivityResult forwards the result code for that request and finishes the
 * activity. A failure while building or launching goes through the same path with RESULT_CANCELED.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.Nullable;

import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSShareOptions;

import share.ShareIntents;

public class MRGSShareActivityProxy extends Activity {

    /**
     * Read from the launch extras in onCreate and may stay null, in which case the result is only
     * logged.
     */
    @Nullable
    private ResultReceiver resultReceiver;

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only 4342, the code used in onCreate, is handled; any other code leaves the activity
        // open.
        switch (requestCode) {
            case 4342: {
                MRGSLog.d("MRGSShareActivityProxy, share result: " + resultCode);
                if (resultReceiver != null) {
                    resultReceiver.send(resultCode, null);
                }
                if (!isFinishing()) {
                    finish();
                }
                break;
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle extras = getIntent().getBundleExtra("data");
        // A missing bundle or missing options ends the activity without notifying anyone, because
        // the receiver has not been read yet at this point.
        if (extras == null) {
            MRGSLog.error("MRGSShareActivityProxy data cannot be null.");
            finish();
            return;
        }

        final MRGSShareOptions options = extras.getParcelable("options");
        if (options == null) {
            MRGSLog.error("MRGSShareActivityProxy share options cannot be null.");
            finish();
            return;
        }
        resultReceiver = extras.getParcelable("resultReceiver");

        try {
            Intent intent = ShareIntents.createShareIntent(this, options);
            IntentSender sender = MRGSShareBroadcastReceiver.createResultSender(this);
            safeStartActivityForResult(this, Intent.createChooser(intent, options.getTitle(), sender), 4342);
        } catch (Exception ex) {
            MRGSLog.error("MRGSShareActivityProxy, share failed, cause: " + ex);
            // Calling the handler directly means the receiver still gets a cancel and the activity
            // still finishes when launching fails.
            onActivityResult(4342, Activity.RESULT_CANCELED, null);
        }
    }

    // Logs the call and starts the activity only for a non-null intent.
    public static void safeStartActivityForResult(Activity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
