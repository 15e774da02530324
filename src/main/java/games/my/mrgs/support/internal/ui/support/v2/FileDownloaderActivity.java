/*
 * Downloads a file through the system DownloadManager, first making sure on API levels below 29
 * that write access to external storage is granted. start packs the URL, user agent, content
 * disposition, MIME type and widget config into one Bundle under the "data" extra. onCreate
 * validates that bundle, then either downloads at once or enters the permission flow. That flow
 * runs through a rationale dialog, the runtime request answered in onRequestPermissionsResult, or
 * a settings dialog whose return is handled in onActivityResult. A flag in the "permissions"
 * preferences, set when the rationale is shown, decides between asking again and sending the user
 * to settings.
 */
package games.my.mrgs.support.internal.ui.support.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;

import toast.DownloadToast;

import games.my.mrgs.support.internal.utils.PermissionUtils;

import utils.DialogStrings;

import storage.PreferenceStorage;

public class FileDownloaderActivity extends Activity {

    private static final String TAG = FileDownloaderActivity.class.getSimpleName();

    /**
     * Set in onCreate before any path can reach downloadFile, which parses it again to build the
     * request.
     */
    private String url;
    /**
     * Supplies the localization for both dialogs; onCreate finishes when it is missing, so the
     * dialogs only run with a config present.
     */
    private MRGSMyGamesSupportWidgetConfig widgetConfig;

    /**
     * The bundle keys written here must match the ones onCreate and downloadFile read back from
     * the "data" extra.
     */
    static void start(@NonNull Context context, @NonNull String url, @NonNull String userAgent, @NonNull String contentDisposition, @NonNull String mimeType, @NonNull MRGSMyGamesSupportWidgetConfig widgetConfig) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("userAgent", userAgent);
        bundle.putString("contentDisposition", contentDisposition);
        bundle.putString("mimeType", mimeType);
        bundle.putParcelable("widgetConfig", widgetConfig);
        Intent intent = new Intent(context, FileDownloaderActivity.class);
        intent.putExtra("data", bundle);
        context.startActivity(intent);
    }

    private void downloadFile() {
        // Only url and widgetConfig are cached in fields, so the remaining values are read from
        // the intent again; without the bundle the activity ends with no download.
        Bundle data = (Bundle) getIntent().getParcelableExtra("data");
        if (data == null) {
            finish();
            return;
        }

        // A missing MIME type or user agent falls back to an empty string, while
        // contentDisposition may stay null and is passed as is to guessFileName.
        String mimeType = data.getString("mimeType", "");
        String userAgent = data.getString("userAgent", "");
        String contentDisposition = data.getString("contentDisposition");

        Uri source = Uri.parse(url);

        DownloadManager.Request request = new DownloadManager.Request(source);
        request.setMimeType(mimeType);
        request.addRequestHeader("User-Agent", userAgent);
        // Forwards the WebView cookies for this URL so the download runs in the same session as
        // the page that offered it.
        request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
        request.setDescription("Downloading file...");
        // The guessed name is both the notification title and the file name under the public
        // Downloads folder; a URL ending in report.pdf with no disposition gives report.pdf for
        // both.
        String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
        request.setTitle(filename);
        request.allowScanningByMediaScanner();
        // The notification stays shown while the download runs and after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // The returned download id is not kept; the system service carries on with the download
        // after this activity finishes.
        manager.enqueue(request);
        // The widget screen's DownloadStartReceiver passes the start to the page.
        sendBroadcast(new Intent("games.my.support.action.DOWNLOAD_START").putExtra("file_id", source.getLastPathSegment()).setPackage(getPackageName()));
        // Both the broadcast and the toast identify the file by the URL's last path segment, not
        // by the guessed filename.
        DownloadToast.show(this, source.getLastPathSegment());
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1009 leads to a permission request when it succeeds and ends the activity
        // otherwise.
        if (requestCode == 1009) {
            if (resultCode == RESULT_OK) {
                requestStoragePermission();
                return;
            }
            finish();
            return;
        }

        // Returning from the app settings screen
        if (requestCode == 1011) {
            // The settings screen answers RESULT_CANCELED, so only the permission counts.
            if (PermissionUtils.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
            ) {
                downloadFile();
                return;
            }
            // Still without the permission after visiting settings, the activity closes without
            // downloading.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = (Bundle) getIntent().getParcelableExtra("data");
        if (data == null) {
            MRGSLog.vp(TAG + " Bundle is null");
            finish();
            return;
        }

        url = data.getString("url");
        if (TextUtils.isEmpty(url)) {
            MRGSLog.vp(TAG + " Url cannot be null or empty");
            finish();
            return;
        }

        widgetConfig = data.getParcelable("widgetConfig");
        if (widgetConfig == null) {
            MRGSLog.vp(TAG + " WidgetConfig is null.");
            finish();
            return;
        }

        // From API 29 on, the download starts without any permission check; below it, a missing
        // grant sends control into the permission flow.
        if (
                Build.VERSION.SDK_INT < 29
                        && !PermissionUtils.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
        ) {
            // The system asks for a rationale after an earlier denial; the flag written here
            // records that the user has already passed this step.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                PreferenceStorage.getPreferences(this, "permissions")
                        .edit()
                        .putBoolean("permissionRationaleShowed", true)
                        .apply();
                showRationaleDialog();
                return;
            }

            // With no rationale due and the flag unset, this counts as a first request. With the
            // flag set, the user has denied before and the system no longer offers a rationale, so
            // only the settings screen can grant the permission.
            if (!PreferenceStorage.getPreferences(this, "permissions").getBoolean("permissionRationaleShowed", false)) {
                requestStoragePermission();
                return;
            }
            showSettingsDialog();
            return;
        }

        downloadFile();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Other request codes fall through to the default handling.
        if (requestCode != 1002) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Only exactly one result equal to 0, the value of PackageManager.PERMISSION_GRANTED,
        // starts the download; a denial or an empty result array ends the activity.
        if (grantResults.length == 1 && grantResults[0] == 0) {
            downloadFile();
            return;
        }
        finish();
    }

    private void onRationaleConfirmed(DialogInterface dialog, int which) {
        requestStoragePermission();
    }

    private void onRationaleDeclined(DialogInterface dialog, int which) {
        finish();
    }

    private void onRationaleCancelled(DialogInterface dialog) {
        finish();
    }

    /**
     * Opens this app's details page in system settings; its result comes back to onActivityResult
     * under 1011, where the permission is checked again.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        startActivityForResult(
                new Intent(
                        "android.settings.APPLICATION_DETAILS_SETTINGS",
                        Uri.parse("package:" + getPackageName())),
                1011
        );
    }

    private void onSettingsDeclined(DialogInterface dialog, int which) {
        finish();
    }

    private void onSettingsCancelled(DialogInterface dialog) {
        finish();
    }

    /**
     * Does nothing when the permission is already held; otherwise the answer arrives in
     * onRequestPermissionsResult under code 1002.
     */
    private void requestStoragePermission() {
        if (!PermissionUtils.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1002);
        }
    }

    /**
     * Positive goes on to the permission request, while the negative button and a back-press
     * cancel both finish the activity.
     */
    private void showRationaleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = DialogStrings.getRationaleTitle(this, widgetConfig.getLocalization());
        String message = DialogStrings.getRationaleMessage(this, widgetConfig.getLocalization());
        String positiveText = DialogStrings.getRationalePositiveButton(this, widgetConfig.getLocalization());
        String negativeText = DialogStrings.getRationaleNegativeButton(this, widgetConfig.getLocalization());
        builder
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(positiveText, (dialog, which) -> onRationaleConfirmed(dialog, which))
                .setNegativeButton(negativeText, (dialog, which) -> onRationaleDeclined(dialog, which))
                .setOnCancelListener(dialog -> onRationaleCancelled(dialog));
        Dialog dialog = builder.create();
        // Touching outside does not dismiss the dialog, so the user has to pick a button or press
        // back.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Positive opens the app settings, while the negative button and a back-press cancel both
     * finish the activity.
     */
    private void showSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = DialogStrings.getSettingsTitle(this, widgetConfig.getLocalization());
        String message = DialogStrings.getSettingsMessage(this, widgetConfig.getLocalization());
        String positiveText = DialogStrings.getSettingsPositiveButton(this, widgetConfig.getLocalization());
        String negativeText = DialogStrings.getSettingsNegativeButton(this, widgetConfig.getLocalization());
        builder
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(positiveText, (dialog, which) -> openAppSettings(dialog, which))
                .setNegativeButton(negativeText, (dialog, which) -> onSettingsDeclined(dialog, which))
                .setOnCancelListener(dialog -> onSettingsCancelled(dialog));
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
