/*
 * Bridges WebView file upload requests to a system content chooser and hands the picked content
 * back to the page. The newer onShowFileChooser and the legacy openFileChooser variants each store
 * the WebView's callback in a field and launch the same chooser through the injected
 * ActivityStarter under request code 10276. The host must forward the matching result to
 * onActivityResult, which answers whichever callback is pending and then clears it.
 */
package games.my.mrgs.support.internal.ui.support.v2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.support.internal.ui.support.v2.SupportWebFragment;

class UploadFileChromeClient extends WebChromeClient implements SupportWebFragment.Files.Upload {

    private static final String TAG = UploadFileChromeClient.class.getSimpleName();

    /**
     * Lets the host decide how the chooser intent is started, so that the result comes back
     * through the host's own onActivityResult.
     */
    public interface ActivityStarter {

        void startForResult(@NonNull Intent intent, int requestCode);
    }

    private static final int CHOOSE_FILE_REQUEST_CODE = 10276;

    /**
     * When null, launchFileChooser returns without starting anything.
     */
    private ActivityStarter activityStarter;
    /**
     * Holds the pending callback until a result arrives; a new request replaces the stored one.
     */
    private ValueCallback<Uri> singleUriCallback;
    private ValueCallback<Uri[]> uriArrayCallback;

    UploadFileChromeClient(ActivityStarter starter) {
        this.activityStarter = starter;
    }

    @Override
    public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        this.uriArrayCallback = filePathCallback;
        launchFileChooser();
        // Returning true tells the WebView that this client handles the chooser and that it should
        // wait for the callback.
        return true;
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        singleUriCallback = uploadMsg;
        launchFileChooser();
    }

    // Legacy file chooser entry point used by older WebView versions
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        singleUriCallback = uploadMsg;
        launchFileChooser();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleFileResult(int resultCode, Intent data_activity) {
        Uri[] result = null;
        if ((resultCode == Activity.RESULT_OK) && data_activity != null) {
            String dataString = data_activity.getDataString();
            ClipData clipData = data_activity.getClipData();
            if (clipData != null) {
                result = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    result[i] = item.getUri();
                }
            }

            if (dataString != null)
                result = new Uri[]{Uri.parse(dataString)};
        }
        uriArrayCallback.onReceiveValue(result);
        // Clearing the callback stops a second delivery and lets the next request start fresh.
        uriArrayCallback = null;
    }

    private void launchFileChooser() {
        if (activityStarter == null) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        activityStarter.startForResult(Intent.createChooser(i, "Image Chooser"), CHOOSE_FILE_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CHOOSE_FILE_REQUEST_CODE: {
                // Results that arrive with no pending callback are ignored.
                if (singleUriCallback == null && uriArrayCallback == null) {
                    return;
                }

                // This single URI is only used by the legacy callback; the array callback derives
                // its own result from the intent.
                Uri result = ((resultCode == Activity.RESULT_OK) && (data != null)) ? data.getData() : null;
                MRGSLog.vp(TAG + " onActivityResult data: " + result);

                // The array callback takes precedence when both callbacks are set.
                if (uriArrayCallback != null) {
                    handleFileResult(resultCode, data);
                    return;
                }

                if (singleUriCallback != null) {
                    singleUriCallback.onReceiveValue(result);
                    singleUriCallback = null;
                }
            }
        }
    }
}
